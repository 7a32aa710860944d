/*
 * Runs the console dialogs that view and edit upload and download throttling: each public prompt
 * method asks questions through LineInput and CliPrompts, builds new default limits or per-weekday
 * schedules from the answers, prints the outcome as text tables and returns it as a CacheSettings,
 * or returns null when a prompt yields null or there is nothing to change. Every method reads the
 * ThrottlingConfig passed to the constructor; only the period-clearing path also writes back into
 * it. Period indexes shown by printPeriods and consumed by removePeriods depend on both walking
 * the chosen days in the same order.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.CacheSettings;
import io.zalnetia.common.model.FeWeekDay;
import io.zalnetia.common.model.ThrottleInterval;
import io.zalnetia.common.model.ThrottleSchedule;
import io.zalnetia.common.model.ThrottlingConfig;
import io.zalnetia.common.model.ThrottlingSchedules;
import io.zalnetia.common.util.ByteSizes;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Interactive CLI support for viewing and editing upload and download throttling settings.
 */
public class ThrottlingCli {
    private final CLIClient cli;
    /**
     * Shared source of current limits and schedules; removePeriods replaces its upload and
     * download lists through the setters, so later reads see the edited schedules.
     */
    private final ThrottlingConfig config;

    public ThrottlingCli(CLIClient cli, ThrottlingConfig config) {
        this.cli = cli;
        this.config = config;
    }

    /**
     * Prints the default limits, then both schedules sorted; a null list counts as empty, and
     * passing null days to printSchedule lists every day that has entries.
     */
    public void printCurrentThrottling() {
        printDefaultsWithTitle("Current default configuration");

        List<ThrottleSchedule> uploads = config.getUploadThrottles() != null ? config.getUploadThrottles().stream().sorted().toList() : List.of();
        List<ThrottleSchedule> downloads = config.getDownloadThrottles() != null ? config.getDownloadThrottles().stream().sorted().toList() : List.of();
        if (uploads.isEmpty() && downloads.isEmpty()) {
            cli.print("Throttling schedule is empty\n");
            return;
        }

        printSchedule(uploads, downloads, null, null);
    }

    private void printDefaultsWithTitle(String title) {
        printDefaultThrottling(config.getUploadLimit(), config.getDownloadLimit(), title);
    }

    /**
     * Builds a two-column table with an optional title row; the download row gets no endRow call,
     * like the final row in the other tables here.
     */
    private void printDefaultThrottling(long uploadThrottle, long downloadThrottle, String title) {
        TextTable table = new TextTable(2);
        if (title != null) {
            table.addCell(title)
                    .endRow();
        }
        table.addCell("Default Upload Throttling")
                .addCell(formatThrottleRate(uploadThrottle))
                .endRow();
        table.addCell("Default Download Throttling")
                .addCell(formatThrottleRate(downloadThrottle));
        cli.print("\n" + table + "\n");
    }

    /**
     * Zero reads as no limit, so 0 prints "disabled"; any other value prints as the
     * ByteSizes-formatted amount followed by "/s".
     */
    private String formatThrottleRate(long throttleRate) {
        return throttleRate == 0 ? "disabled" : ByteSizes.formatBytes(throttleRate) + "/s";
    }

    /**
     * Asks for week days, then collects one or more intervals into per-day maps for upload and
     * download, and finally merges those days into the configured schedules. Days present in the
     * maps replace the configured entries for the same day; all other days pass through unchanged.
     */
    public CacheSettings promptSchedule() {
        List<FeWeekDay> weekDays = CliPrompts.promptWeekDays(cli, joinDayNames(Arrays.asList(FeWeekDay.values())), "Set throttling for which week days");
        if (weekDays == null) {
            cli.print("Week days must be specified");
            return null;
        }

        // Load existing schedule values, if any
        Map<FeWeekDay, List<ThrottleInterval>> uploadMap = new HashMap<>();
        Map<FeWeekDay, List<ThrottleInterval>> downloadMap = new HashMap<>();
        // When any chosen day already has entries, the user sees them and decides whether to
        // overwrite; yes leaves the maps empty so the chosen days are rebuilt from scratch, while
        // no preloads their current intervals so new ones are added to them.
        if (!isScheduleEmptyFor(weekDays)) {
            printSchedule(this.config.getUploadThrottles(), this.config.getDownloadThrottles(), weekDays, null);
            Boolean reset = LineInput.confirm("Overwrite schedule for " + describeDays(weekDays), false);
            // A null answer abandons the whole dialog.
            if (reset == null) {
                return null;
            }
            if (!reset) {
                loadDaysInto(weekDays, uploadMap, downloadMap);
            }
        }

        // Repeats until a whole-day interval is added or the user declines another interval.
        Boolean doLoop = true;
        while (doLoop == Boolean.TRUE) {
            // Prompt for throttling type
            String throttlingTypeAnswer = LineInput.askLetter("Throttle (U)pload, (D)ownload or (B)oth", "udb");
            if (throttlingTypeAnswer == null) {
                cli.print("Throttling type must be specified");
                return null;
            }

            Long throttlingValue = promptThrottleValue();
            if (throttlingValue == null) {
                cli.print("Throttling value must be specified");
                return null;
            }

            // Periodic is assumed unless this is the first interval for the chosen type, the only
            // case where whole-day mode is offered.
            String scheduleMode = "P";
            if (isTypeUnset(throttlingTypeAnswer, uploadMap, downloadMap)) {
                // On first throttling for this type prompt putting the whole day or just in a period
                scheduleMode = LineInput.askLetter("(W)hole day or (P)eriodic", "wp");
                if (scheduleMode == null) {
                    return null;
                }
            }

            // In whole-day mode parseTime returns "00:00" without prompting, so both ends of that
            // interval are 00:00.
            String fromTime = parseTime("From (HH:MM)", scheduleMode);
            if (fromTime == null) {
                cli.print("Start time must be specified");
                return null;
            }

            String toTime = parseTime("Until (HH:MM)", scheduleMode);
            if (toTime == null) {
                cli.print("End time must be specified");
                return null;
            }

            // The same interval instance is added to every chosen day, and to both maps when the
            // type is B.
            addInterval(new ThrottleInterval(fromTime, toTime, throttlingValue), weekDays, throttlingTypeAnswer, uploadMap, downloadMap);

            // After each periodic interval only the edited days are checked with the server and
            // previewed; the null that fillSchedule gives for an empty map is passed on as is.
            if (scheduleMode.equals("P")) {
                List<ThrottleSchedule> resultUploads = toSchedule(uploadMap);
                List<ThrottleSchedule> resultDownloads = toSchedule(downloadMap);
                verifySchedule(resultUploads, resultDownloads);
                printSchedule(resultUploads, resultDownloads, weekDays, "Resulting Schedule");

                Boolean addAnother = LineInput.confirm("Add another interval for " + describeDays(weekDays), false);
                if (addAnother == null) {
                    return null;
                }

                doLoop = addAnother;
            } else {
                doLoop = false;
            }
        }

        // filterOutDays drops configured entries for edited days, then fillSchedule appends the
        // edited days after the remaining ones, in map order; a side whose map is empty comes back
        // null instead of a list.
        List<ThrottleSchedule> resultUploads = fillSchedule(uploadMap, filterOutDays(this.config.getUploadThrottles(), uploadMap.keySet()));
        List<ThrottleSchedule> resultDownloads = fillSchedule(downloadMap, filterOutDays(this.config.getDownloadThrottles(), downloadMap.keySet()));

        printSchedule(resultUploads, resultDownloads, null, "Final Schedule");

        return new CacheSettings(resultUploads, resultDownloads);
    }

    /**
     * Changes the default limit for upload, download or both, keeping the other side as
     * configured.
     */
    public CacheSettings promptDefaultThrottling() {
        printDefaultsWithTitle("Current default configuration");

        String throttlingTypeAnswer = LineInput.askLetter("Set default throttling for (U)pload, (D)ownload or (B)oth", "udb");
        if (throttlingTypeAnswer == null) {
            cli.print("Throttling type must be specified");
            return null;
        }

        Long throttlingValue = promptThrottleValue();
        if (throttlingValue == null) {
            cli.print("Throttling value must be specified");
            return null;
        }

        CacheSettings result = applyDefaultThrottling(throttlingValue, throttlingTypeAnswer);

        return result;
    }

    /**
     * Starts from the configured limits and overwrites only the chosen side: for type U and value
     * 1048576, upload becomes 1048576 and download stays at its current limit; B sets both.
     */
    private CacheSettings applyDefaultThrottling(Long throttlingValue, String throttlingTypeAnswer) {
        Long uploadThrottle = config.getUploadLimit();
        Long downloadThrottle = config.getDownloadLimit();

        if (throttlingTypeAnswer.equals("U") || throttlingTypeAnswer.equals("B")) {
            uploadThrottle = throttlingValue;
        }
        if (throttlingTypeAnswer.equals("D") || throttlingTypeAnswer.equals("B")) {
            downloadThrottle = throttlingValue;
        }

        printDefaultThrottling(uploadThrottle, downloadThrottle, "Resulting default configuration");
        return new CacheSettings(uploadThrottle, downloadThrottle);
    }

    /**
     * Removes throttling for chosen days, either entire days per type or selected numbered
     * periods; returns null when nothing is scheduled for those days.
     */
    public CacheSettings promptClearSchedule() {
        List<FeWeekDay> weekDays = CliPrompts.promptWeekDays(cli, joinDayNames(Arrays.asList(FeWeekDay.values())), "Clear throttling schedule for which week days");
        if (weekDays == null) {
            cli.print("Week days must be specified");
            return null;
        }

        boolean scheduleEmpty = isScheduleEmptyFor(weekDays);
        if (scheduleEmpty) {
            cli.print("\nSchedule for selected week days is already empty\n");
            return null;
        }
        printSchedule(this.config.getUploadThrottles(), this.config.getDownloadThrottles(), weekDays, "Current Schedule for Selected Week Days");

        String clearAnswer = LineInput.askLetter("Clear certain (P)eriods or (W)hole day", "pw");
        if (clearAnswer == null) {
            cli.print("Clear type must be specified");
            return null;
        }

        // Start from the configured lists so a side that is not cleared is returned unchanged.
        List<ThrottleSchedule> resultUploadSchedule = this.config.getUploadThrottles();
        List<ThrottleSchedule> resultDownloadSchedule = this.config.getDownloadThrottles();
        if (clearAnswer.equals("W")) {
            String throttlingTypeAnswer = LineInput.askLetter("Clear (U)pload, (D)ownload or (B)oth", "udb");
            if (throttlingTypeAnswer == null) {
                cli.print("Throttling type must be specified");
                return null;
            }

            if (throttlingTypeAnswer.equals("B") || throttlingTypeAnswer.equals("U")) {
                resultUploadSchedule = excludeDays(this.config.getUploadThrottles(), weekDays);
            }
            if (throttlingTypeAnswer.equals("B") || throttlingTypeAnswer.equals("D")) {
                resultDownloadSchedule = excludeDays(this.config.getDownloadThrottles(), weekDays);
            }
        } else { // Periods
            // The indexes printed here are the ones the user types back; removePeriods walks the
            // days in the same order to match them.
            printPeriods(weekDays);

            // The count of listed periods is handed to promptNumbers along with the question.
            int tot = countPeriodsFor(weekDays);
            List<Integer> indexes = CliPrompts.promptNumbers(cli, "Index of periods to clear (can insert multiple)", tot);
            if (indexes == null) {
                cli.print("At least one period must be specified");
                return null;
            }

            // removePeriods stores its result in the config, which is why both lists are read
            // again just after.
            removePeriods(indexes, weekDays);

            resultUploadSchedule = this.config.getUploadThrottles();
            resultDownloadSchedule = this.config.getDownloadThrottles();
        }

        if (resultUploadSchedule.isEmpty() && resultDownloadSchedule.isEmpty()) {
            cli.print("\nThrottling schedule is now empty\n");
        } else {
            printSchedule(resultUploadSchedule, resultDownloadSchedule, null, "Resulting Schedule");
        }

        return new CacheSettings(resultUploadSchedule, resultDownloadSchedule);
    }

    /**
     * Sets the chosen default limit to 0, which formatThrottleRate shows as disabled.
     */
    public CacheSettings promptClearDefault() {
        String throttlingTypeAnswer = LineInput.askLetter("Clear default throttling for (U)pload, (D)ownload or (B)oth", "udb");
        if (throttlingTypeAnswer == null) {
            cli.print("Throttling type must be specified");
            return null;
        }

        return applyDefaultThrottling(0L, throttlingTypeAnswer);
    }

    /**
     * Replaces the chosen side with an empty schedule for every day while the other side keeps the
     * configured list.
     */
    public CacheSettings promptClearAllSchedules() {
        String throttlingTypeAnswer = LineInput.askLetter("For every week day, clear throttling schedule for (U)pload, (D)ownload or (B)oth", "udb");
        if (throttlingTypeAnswer == null) {
            cli.print("Throttling type must be specified");
            return null;
        }

        List<ThrottleSchedule> resultUploadSchedule = this.config.getUploadThrottles();
        List<ThrottleSchedule> resultDownloadSchedule = this.config.getDownloadThrottles();
        if (throttlingTypeAnswer.equals("B") || throttlingTypeAnswer.equals("U")) {
            resultUploadSchedule = List.of();
        }
        if (throttlingTypeAnswer.equals("B") || throttlingTypeAnswer.equals("D")) {
            resultDownloadSchedule = List.of();
        }

        if (resultUploadSchedule.isEmpty() && resultDownloadSchedule.isEmpty()) {
            cli.print("Throttling schedule is now empty");
        } else {
            printSchedule(resultUploadSchedule, resultDownloadSchedule, null, "Resulting Schedule");
        }

        return new CacheSettings(resultUploadSchedule, resultDownloadSchedule);
    }

    /**
     * True only when neither the upload nor the download schedule has an entry for any of the
     * given days; each loop stops at its first match.
     */
    private boolean isScheduleEmptyFor(List<FeWeekDay> weekDays) {
        boolean empty = true;
        for (ThrottleSchedule tSchedule : this.config.getUploadThrottles()) {
            if (weekDays.contains(tSchedule.getWeekDay())) {
                empty = false;
                break;
            }
        }
        for (ThrottleSchedule tSchedule : this.config.getDownloadThrottles()) {
            if (weekDays.contains(tSchedule.getWeekDay())) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * Sums the interval counts of every matching entry on both sides; when each day has at most
     * one entry per side, this equals the highest index printPeriods shows.
     */
    private int countPeriodsFor(List<FeWeekDay> weekDays) {
        int tot = 0;
        for (ThrottleSchedule tSchedule : this.config.getUploadThrottles()) {
            if (weekDays.contains(tSchedule.getWeekDay())) {
                tot += tSchedule.getThrottlingIntervals().size();
            }
        }
        for (ThrottleSchedule tSchedule : this.config.getDownloadThrottles()) {
            if (weekDays.contains(tSchedule.getWeekDay())) {
                tot += tSchedule.getThrottlingIntervals().size();
            }
        }
        return tot;
    }

    /**
     * Numbers intervals exactly as printPeriods does: for each chosen day in order, its sorted
     * upload intervals, then its sorted download intervals, counting from 1. Intervals whose
     * number is listed are dropped, and the rest are rebuilt into fresh day entries appended to
     * the schedules without those days.
     */
    private void removePeriods(List<Integer> periodIndexes, List<FeWeekDay> weekDays) {
        List<ThrottleSchedule> uploadFullSchedule = this.config.getUploadThrottles();
        List<ThrottleSchedule> downloadFullSchedule = this.config.getDownloadThrottles();

        // excludeDays yields a new ArrayList, so entries can be appended below without touching
        // the configured lists.
        List<ThrottleSchedule> resultUpload = excludeDays(uploadFullSchedule, weekDays);
        List<ThrottleSchedule> resultDownload = excludeDays(downloadFullSchedule, weekDays);

        int index = 1;
        for (FeWeekDay weekDay : weekDays) {
            ThrottleSchedule tSchedule = findDaySchedule(weekDay, uploadFullSchedule);
            if (tSchedule != null) {
                List<ThrottleInterval> tIntervals = tSchedule.getThrottlingIntervals().stream().sorted().toList();

                List<ThrottleInterval> kept = new ArrayList<>();
                for (ThrottleInterval interval : tIntervals) {
                    // Example: with Mon upload intervals numbered 1 and 2, Mon download 3 and Tue
                    // upload 4, indexes [2, 4] keep Mon upload's first interval and the Mon
                    // download interval, and leave Tue with no upload entry.
                    if (!periodIndexes.contains(index)) {
                        kept.add(interval);
                    }
                    index++;
                }
                // A day whose intervals are all removed gets no entry at all rather than an empty
                // one.
                if (!kept.isEmpty()) {
                    resultUpload.add(new ThrottleSchedule(weekDay, kept));
                }
            }
            ThrottleSchedule tDowSchedule = findDaySchedule(weekDay, downloadFullSchedule);
            if (tDowSchedule != null) {
                List<ThrottleInterval> tIntervals = tDowSchedule.getThrottlingIntervals().stream().sorted().toList();
                List<ThrottleInterval> kept = new ArrayList<>();
                for (ThrottleInterval interval : tIntervals) {
                    if (!periodIndexes.contains(index)) {
                        kept.add(interval);
                    }
                    index++;
                }
                if (!kept.isEmpty()) {
                    resultDownload.add(new ThrottleSchedule(weekDay, kept));
                }
            }
        }
        this.config.setDownloadThrottles(resultDownload);
        this.config.setUploadThrottles(resultUpload);
    }

    /**
     * Lists each interval of the chosen days with a running index from 1, upload rows before
     * download rows per day, and prints the table without separator lines.
     */
    private void printPeriods(List<FeWeekDay> weekDays) {
        TextTable table = new TextTable(5);
        table.addCell("Index")
                .addCell("Week Day")
                .addCell("Type")
                .addCell("Throttling value")
                .addCell("Period")
                .endRow();

        List<ThrottleSchedule> uploadFullSchedule = this.config.getUploadThrottles();
        List<ThrottleSchedule> downloadFullSchedule = this.config.getDownloadThrottles();
        int index = 1;
        for (int i = 0; i < weekDays.size(); i++) {
            FeWeekDay weekDay = weekDays.get(i);
            // Stays true only when the day has no upload entry, so the download rows then carry
            // the day name.
            boolean noDownload = true;
            ThrottleSchedule tUpSchedule = findDaySchedule(weekDay, uploadFullSchedule);
            if (tUpSchedule != null) {
                List<ThrottleInterval> tIntervals = tUpSchedule.getThrottlingIntervals().stream().sorted().toList();
                noDownload = false;
                appendPeriodRows(table, weekDay, tIntervals, "upload", index, false);
                index += tIntervals.size();
            }

            ThrottleSchedule tDowSchedule = findDaySchedule(weekDay, downloadFullSchedule);
            if (tDowSchedule != null) {
                List<ThrottleInterval> tIntervals = tDowSchedule.getThrottlingIntervals().stream().sorted().toList();
                appendPeriodRows(table, weekDay, tIntervals, "download", index, noDownload);
                index += tIntervals.size();
            }

            // A row break separates days that printed something, but none follows the last chosen
            // day.
            if ((tDowSchedule != null || tUpSchedule != null) && i < weekDays.size() - 1) {
                table.endRow();
            }
        }

        cli.print("%s\n", table.toStringWithoutSeparator());
    }

    /**
     * Returns the first entry for the day, or null when the list is null, empty or has no entry
     * for it.
     */
    private ThrottleSchedule findDaySchedule(FeWeekDay weekDay, List<ThrottleSchedule> tUpSchedule) {
        if (tUpSchedule == null || tUpSchedule.isEmpty()) {
            return null;
        }
        for (ThrottleSchedule schedule : tUpSchedule) {
            if (schedule.getWeekDay().equals(weekDay)) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * Adds one row per interval, numbered from the given index; only the first row of each type
     * names the type, and the day name appears on it for uploads, or for downloads when empty is
     * true.
     */
    private void appendPeriodRows(TextTable table, FeWeekDay weekDay, List<ThrottleInterval> throttleIntervals, String type, int index, boolean empty) {
        if (throttleIntervals == null) {
            return;
        }

        for (int i = 0; i < throttleIntervals.size(); i++) {
            ThrottleInterval interval = throttleIntervals.get(i);
            table.addIntCell(index + i);
            if (i == 0 && (type.equals("upload") || empty)) {
                table.addCell(weekDay.toString())
                        .addCell(type);
            } else if (i == 0 && type.equals("download")) {
                table.addCell("")
                        .addCell(type);
            } else {
                table.addCell("")
                        .addCell("");
            }

            table.addCell(formatThrottleRate(interval.getThrottleValue()))
                    .addCell(interval.toString());
        }
    }

    /**
     * Returns the time as HH:mm text, "00:00" in whole-day mode without asking, or null when the
     * time prompt yields null; a formatting failure becomes an IllegalArgumentException.
     */
    private String parseTime(String question, String scheduleMode) {
        if (scheduleMode.equalsIgnoreCase("W")) {
            // whole day
            return "00:00";
        }

        LocalTime time = CliPrompts.promptTime(cli, question, "00:00");
        if (time == null) {
            return null;
        }
        try {
            return time.format(DateTimeFormatter.ofPattern("HH:mm"));
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid time");
        }
    }

    /**
     * Appends the interval to each chosen day's list in the matching map or maps, creating a
     * mutable list on a day's first interval.
     */
    private void addInterval(ThrottleInterval throttlingInterval, List<FeWeekDay> weekDays, String throttleType, Map<FeWeekDay, List<ThrottleInterval>> uploadMap, Map<FeWeekDay, List<ThrottleInterval>> downloadMap) {
        for (FeWeekDay weekDay : weekDays) {

            if (throttleType.equals("B") || throttleType.equals("D")) {
                if (downloadMap.containsKey(weekDay)) {
                    downloadMap.get(weekDay).add(throttlingInterval);
                } else {
                    downloadMap.put(weekDay, new ArrayList<>(List.of(throttlingInterval)));
                }
            }

            if (throttleType.equals("B") || throttleType.equals("U")) {
                if (uploadMap.containsKey(weekDay)) {
                    uploadMap.get(weekDay).add(throttlingInterval);
                } else {
                    uploadMap.put(weekDay, new ArrayList<>(List.of(throttlingInterval)));
                }
            }
        }
    }

    /**
     * Seeds the edit maps with the configured intervals of the chosen days, putting the configured
     * interval lists in as the map values.
     */
    private void loadDaysInto(List<FeWeekDay> weekDays, Map<FeWeekDay, List<ThrottleInterval>> uploadMap, Map<FeWeekDay, List<ThrottleInterval>> downloadMap) {
        for (ThrottleSchedule tSchedule : this.config.getUploadThrottles()) {
            if (weekDays.contains(tSchedule.getWeekDay())) {
                uploadMap.put(tSchedule.getWeekDay(), tSchedule.getThrottlingIntervals());
            }
        }

        for (ThrottleSchedule tSchedule : this.config.getDownloadThrottles()) {
            if (weekDays.contains(tSchedule.getWeekDay())) {
                downloadMap.put(tSchedule.getWeekDay(), tSchedule.getThrottlingIntervals());
            }
        }
    }

    /**
     * True when the chosen side has no intervals yet; for B both maps must be empty, so B with
     * existing upload intervals gives false even if download is empty.
     */
    private boolean isTypeUnset(String throttleType, Map<FeWeekDay, List<ThrottleInterval>> uploadMap, Map<FeWeekDay, List<ThrottleInterval>> downloadMap) {
        return (throttleType.equals("U") && uploadMap.isEmpty()) || (throttleType.equals("D") && downloadMap.isEmpty()) || (throttleType.equals("B") && downloadMap.isEmpty() && uploadMap.isEmpty());
    }

    /**
     * Joins short day names with commas and ", and " before the last: three days give "A, B, and
     * C", two give "A, and B", one gives just its name.
     */
    private String describeDays(List<FeWeekDay> weekDays) {
        StringBuilder desc = new StringBuilder();
        for (int i = 0; i < weekDays.size(); i++) {
            desc.append(weekDays.get(i).toShortString());
            if (i < weekDays.size() - 2) {
                desc.append(", ");
            } else if (i == weekDays.size() - 2) {
                desc.append(", and ");
            }
        }
        return desc.toString();
    }

    /**
     * Posts the in-progress schedules as JSON to the verify endpoint; the value sendRequest
     * returns is not read here.
     */
    private void verifySchedule(List<ThrottleSchedule> resultUploads, List<ThrottleSchedule> resultDownloads) {
        ThrottlingSchedules schedules = new ThrottlingSchedules(resultUploads, resultDownloads);
        cli.sendRequest("/api/private-advanced-settings/verify", schedules.toJson(), null);
    }

    /**
     * Space-separated day names in enum declaration order, passed along with the week-day prompt.
     */
    private String joinDayNames(List<FeWeekDay> weekDays) {
        return String.join(" ", weekDays.stream().sorted().map(FeWeekDay::toString).toArray(String[]::new));
    }

    /**
     * Turns the day list into a set for filterOutDays.
     */
    private List<ThrottleSchedule> excludeDays(List<ThrottleSchedule> schedule, List<FeWeekDay> weekDays) {
        return filterOutDays(schedule, new HashSet<>(weekDays));
    }

    /**
     * Returns a new mutable ArrayList of the entries whose day is not in the set; the input list
     * is left as it is.
     */
    private List<ThrottleSchedule> filterOutDays(List<ThrottleSchedule> schedule, Set<FeWeekDay> weekDays) {
        return schedule.stream()
                .filter(throttleSchedule -> !weekDays.contains(throttleSchedule.getWeekDay()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Prints a four-column table: for each day, sorted upload rows then sorted download rows. With
     * null days, only days that have entries are shown; with explicit days, a day with none gets a
     * row of dashes.
     */
    private void printSchedule(List<ThrottleSchedule> uploadSchedule, List<ThrottleSchedule> downloadSchedule, List<FeWeekDay> weekDays, String header) {
        // The empty-schedule shortcut applies only when both lists are non-null and empty.
        if (uploadSchedule != null && uploadSchedule.isEmpty() && downloadSchedule != null && downloadSchedule.isEmpty()) {
            cli.print("\nThrottling schedule is empty\n");
            return;
        }

        boolean allDays = weekDays == null;
        List<FeWeekDay> days = allDays ? collectDays(uploadSchedule, downloadSchedule) : weekDays;
        TextTable table = new TextTable(4);
        if (header != null) {
            table.addCell(header)
                    .endRow();
        }
        table.addCell("Week Day")
                .addCell("Type")
                .addCell("Throttling value")
                .addCell("Schedule")
                .endRow();

        for (int i = 0; i < days.size(); i++) {
            FeWeekDay weekDay = days.get(i);
            boolean noDownload = true;
            boolean written = false;

            ThrottleSchedule tUpSchedule = findDaySchedule(weekDay, uploadSchedule);
            if (tUpSchedule != null) {
                List<ThrottleInterval> tIntervals = tUpSchedule.getThrottlingIntervals().stream().sorted().toList();
                noDownload = false;
                written = true;
                appendRows(table, weekDay, tIntervals, "upload", false);
            }

            ThrottleSchedule tDowSchedule = findDaySchedule(weekDay, downloadSchedule);
            if (tDowSchedule != null) {
                List<ThrottleInterval> tIntervals = tDowSchedule.getThrottlingIntervals().stream().sorted().toList();
                written = true;
                appendRows(table, weekDay, tIntervals, "download", noDownload);
            }

            if (!written && !allDays) {
                table.addCell(weekDay.toString())
                        .addCell("-")
                        .addCell("-")
                        .addCell("-");
            }

            if (i < days.size() - 1) {
                table.endRow();
            }
        }

        cli.print("%s\n", table.toString());
    }

    /**
     * Union of the days appearing in either schedule, sorted in enum declaration order; null lists
     * contribute nothing.
     */
    private List<FeWeekDay> collectDays(List<ThrottleSchedule> uploadSchedule, List<ThrottleSchedule> downloadSchedule) {
        Set<FeWeekDay> days = new HashSet<>();
        if (uploadSchedule != null) {
            for (ThrottleSchedule tSchedule : uploadSchedule) {
                days.add(tSchedule.getWeekDay());
            }
        }
        if (downloadSchedule != null) {
            for (ThrottleSchedule tSchedule : downloadSchedule) {
                days.add(tSchedule.getWeekDay());
            }
        }
        return days.stream().sorted().toList();
    }

    /**
     * Same layout as appendPeriodRows without the index column.
     */
    private void appendRows(TextTable table, FeWeekDay weekDay, List<ThrottleInterval> throttleIntervals, String type, boolean empty) {
        if (throttleIntervals == null) {
            return;
        }

        for (int i = 0; i < throttleIntervals.size(); i++) {
            ThrottleInterval interval = throttleIntervals.get(i);
            if (i == 0 && (type.equals("upload") || empty)) {
                table.addCell(weekDay.toString())
                        .addCell(type);
            } else if (i == 0 && type.equals("download")) {
                table.addCell("")
                        .addCell(type);
            } else {
                table.addCell("")
                        .addCell("");
            }

            table.addCell(formatThrottleRate(interval.getThrottleValue()))
                    .addCell(interval.toString());
        }
    }

    /**
     * Builds schedules for just the edited days, starting from an empty list.
     */
    private List<ThrottleSchedule> toSchedule(Map<FeWeekDay, List<ThrottleInterval>> uploadMap) {
        return fillSchedule(uploadMap, new ArrayList<>());
    }

    /**
     * Appends one entry per map key to the given list and returns it, in map iteration order; an
     * empty map returns null without touching the list.
     */
    private List<ThrottleSchedule> fillSchedule(Map<FeWeekDay, List<ThrottleInterval>> uploadMap, List<ThrottleSchedule> resultUploads) {
        if (uploadMap.isEmpty()) {
            return null;
        }

        for (Map.Entry<FeWeekDay, List<ThrottleInterval>> entry : uploadMap.entrySet()) {
            resultUploads.add(new ThrottleSchedule(entry.getKey(), entry.getValue()));
        }
        return resultUploads;
    }

    /**
     * Parses text such as "10 MB" with ByteSizes; a null answer returns null, a negative parse
     * result throws, and zero is accepted, which formatThrottleRate shows as disabled.
     */
    private Long promptThrottleValue() {
        String answer = CliPrompts.promptString(cli, "Value (<number> <B/KB/MB/GB>)", "");
        if (answer == null) {
            return null;
        }

        long throttleValue = ByteSizes.parseSize(answer);
        if (throttleValue < 0) {
            throw new IllegalArgumentException("Throttling must be positive");
        }
        return throttleValue;
    }

}
