/*
 * Runs console dialogs that show, enable, build and clear the weekly air-gap schedule of one
 * volume, and returns a VolumeConfig for the caller to apply. configureAirGap either reuses the
 * stored schedule or hands over to buildSchedule. buildSchedule collects intervals for the chosen
 * week days, sending the partial result to the server's verify endpoint after each periodic
 * interval. clearSchedule drops whole days or numbered intervals. Every method reads the schedule
 * held by the Volume given to the constructor, and configureAirGap may replace that list with an
 * empty one before building. A null return means the user cancelled or a precondition failed.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.AirGapSchedules;
import io.zalnetia.common.model.FeWeekDay;
import io.zalnetia.common.model.VolumeConfig;
import io.zalnetia.common.model.volume.DisabledTimeRange;
import io.zalnetia.common.model.volume.FeVolumeAccessibilityType;
import io.zalnetia.common.model.volume.Volume;
import io.zalnetia.common.model.volume.WeekDaySchedule;
import io.zalnetia.common.util.LocalTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AirGapManager {
    private final CLIClient cli;
    /**
     * Read by every method; configureAirGap also replaces its schedule list in memory, and
     * buildSchedule later relies on that change.
     */
    private final Volume volume;

    public AirGapManager(CLIClient cli, Volume volume) {
        this.cli = cli;
        this.volume = volume;
    }

    /**
     * Prints a notice instead of a table when the volume is not AIR_GAPPED or its schedule list is
     * null or empty.
     */
    public void showSchedule() {
        if (volume.getAccessibilityType() != FeVolumeAccessibilityType.AIR_GAPPED) {
            cli.print("\nAir-gap schedule is not configured\n");
            return;
        }

        List<WeekDaySchedule> schedule = volume.getAirGapScheduleList();
        if (schedule == null || schedule.isEmpty()) {
            cli.print("\nAir-gap schedule is empty\n");
            return;
        }

        printSchedule(schedule, null);
    }

    /**
     * Reusing the stored schedule returns a VolumeConfig with a null list, so only the
     * accessibility type changes; otherwise the result comes from buildSchedule(true).
     */
    public VolumeConfig configureAirGap() {
        if (volume.getAccessibilityType() == FeVolumeAccessibilityType.AIR_GAPPED) {
            cli.print("\nVolume " + volume.getName() + " is already air-gapped." +
                    "\nTo edit or clear the air-gap schedule, please run '" + commandPrefix() + "--set-schedule'\n");
            return null;
        }

        if (volume.getAirGapScheduleList() != null && !volume.getAirGapScheduleList().isEmpty()) {
            printSchedule(volume.getAirGapScheduleList(), "Previous Schedule");

            // Defaults to yes; a null answer means the prompt was cancelled and aborts the whole
            // flow.
            Boolean previousSchedule = LineInput.confirm("Use previously configured schedule", true);
            if (previousSchedule == null) return null;
            if (previousSchedule) return new VolumeConfig(null, FeVolumeAccessibilityType.AIR_GAPPED);

            // Emptying the in-memory list makes buildSchedule skip its overwrite prompt and start
            // the final merge from nothing, so stored days outside the new selection are dropped.
            volume.setAirGapScheduleList(new ArrayList<>());
        }

        return buildSchedule(true);
    }

    /**
     * fromAirGapConfig is true only when called from configureAirGap, which runs before the volume
     * is air-gapped, so the air-gapped check is skipped in that case.
     */
    public VolumeConfig buildSchedule(boolean fromAirGapConfig) {
        if (volume.getAccessibilityType() != FeVolumeAccessibilityType.AIR_GAPPED && !fromAirGapConfig) {
            cli.print("\nVolume " + volume.getName() + " is not air-gapped." +
                    "\nTo enable air-gapping, please run '" + commandPrefix() + "--enabled yes'\n");
            return null;
        }

        List<FeWeekDay> selectedWeekDays = CliPrompts.promptWeekDays(cli,
                joinWeekDays(Arrays.asList(FeWeekDay.values())),
                "Set air-gap schedule for which week days");
        if (selectedWeekDays == null) {
            cli.print("Week days must be specified");
            return null;
        }

        // Holds only the selected days' intervals while they are being built; stored days that
        // were not selected are merged back after the loop.
        Map<FeWeekDay, List<DisabledTimeRange>> schedule = new HashMap<>();

        if (volume.getAirGapScheduleList() != null && !volume.getAirGapScheduleList().isEmpty()) {
            printSchedule(volume.getAirGapScheduleList().stream()
                    .filter(e -> selectedWeekDays.contains(e.getWeekDay()))
                    .toList(), selectedWeekDays, "Current Schedule");

            // Defaults to no. Declining copies the stored intervals of the selected days into the
            // map so new intervals are appended to them; accepting leaves the map empty so those
            // days are replaced.
            Boolean overwrite = LineInput.confirm("Overwrite current schedule for " + describeWeekDays(selectedWeekDays), false);
            if (overwrite == null) return null;
            if (!overwrite) {
                for (WeekDaySchedule weekDay : volume.getAirGapScheduleList()) {
                    if (selectedWeekDays.contains(weekDay.getWeekDay())) {
                        // A fresh ArrayList keeps later additions out of the volume's own interval
                        // lists.
                        schedule.put(weekDay.getWeekDay(), new ArrayList<>(weekDay.getAirGapIntervals()));
                    }
                }
            }
        }

        // Boolean rather than boolean because confirm can return null, which is checked right
        // after the call.
        Boolean addMore = true;
        while (addMore == Boolean.TRUE) {
            String mode;
            // Whole-day mode is offered only while the map is empty, meaning the first interval
            // when stored intervals were not kept; after that every interval is periodic.
            if (schedule.isEmpty()) {
                mode = LineInput.askLetter("New air-gap interval for (W)hole day or (P)eriodic", "wp");
                if (mode == null) return null;
            } else {
                mode = "P";
            }

            String started;
            String ending;
            if (mode.equals("W")) {
                // A whole day is stored as the range 00:00 to 00:00.
                started = "00:00";
                ending = "00:00";
            } else {
                // Both prompts default to 00:00, and a null from normalizeTime is treated as no
                // answer and aborts.
                started = LocalTimeUtil.normalizeTime(CliPrompts.promptTime(cli, "From (HH:MM)", "00:00"));
                if (started == null) {
                    cli.print("Local time must be specified");
                    return null;
                }
                ending = LocalTimeUtil.normalizeTime(CliPrompts.promptTime(cli, "Until (HH:MM)", "00:00"));
                if (ending == null) {
                    cli.print("Local time must be specified");
                    return null;
                }
            }

            // The same range instance is added to the list of every selected day.
            DisabledTimeRange newInterval = new DisabledTimeRange(started, ending);
            for (FeWeekDay weekDay : selectedWeekDays) {
                if (schedule.containsKey(weekDay)) {
                    schedule.get(weekDay).add(newInterval);
                } else {
                    schedule.put(weekDay, new ArrayList<>(List.of(newInterval)));
                }
            }

            // After a periodic interval, only the map's days are verified and printed, then the
            // user may add more; whole-day mode ends the loop after one pass.
            if (mode.equals("P")) {
                List<WeekDaySchedule> resultSchedule = toSchedule(schedule);
                verifySchedule(volume.getId(), resultSchedule);
                printSchedule(resultSchedule, "Resulting Schedule");

                addMore = LineInput.confirm("Add another interval for " + describeWeekDays(selectedWeekDays), false);
                if (addMore == null) return null;
            } else {
                addMore = false;
            }
        }

        // Final list is the stored days outside the map plus the map's days, e.g. stored Mon and
        // Tue with Tue and Wed selected gives stored Mon plus the new Tue and Wed entries.
        List<WeekDaySchedule> resultSchedule = volume.getAirGapScheduleList() == null
                ? new ArrayList<>()
                : excludeWeekDays(volume.getAirGapScheduleList(), schedule.keySet());
        resultSchedule = mergeIntervals(schedule, resultSchedule);
        printSchedule(resultSchedule, "Final Schedule");
        return new VolumeConfig(resultSchedule, FeVolumeAccessibilityType.AIR_GAPPED);
    }

    /**
     * Unlike buildSchedule, this does not check whether the volume is air-gapped; the returned
     * config carries a null accessibility type, so only the schedule list is set.
     */
    public VolumeConfig clearSchedule() {
        List<FeWeekDay> selectedWeekDays = CliPrompts.promptWeekDays(cli,
                joinWeekDays(Arrays.asList(FeWeekDay.values())),
                "Clear air-gap schedule for which week days");
        if (selectedWeekDays == null) {
            cli.print("Week days must be specified");
            return null;
        }

        // Also covers a null stored list, so the later steps can assume the list exists.
        if (hasNoScheduleFor(selectedWeekDays)) {
            cli.print("\nAir-gap schedule for selected week days for volume '" + volume.getName() + "' is already empty\n");
            return null;
        }

        printSchedule(volume.getAirGapScheduleList(), selectedWeekDays, "Current Schedule for Selected Week Days");

        String mode = LineInput.askLetter("Clear certain (P)eriods or (W)hole day", "wp");
        if (mode == null) {
            cli.print("Clear type must be specified");
            return null;
        }

        List<WeekDaySchedule> result;
        // Whole-day mode drops every entry for the selected days.
        if (mode.equals("W")) {
            result = excludeWeekDays(volume.getAirGapScheduleList(), new HashSet<>(selectedWeekDays));
        } else {
            // Numbers shown here are the ones the user picks from, so they must follow the same
            // order removeIntervals walks: selected days in the given order, with each day's
            // intervals sorted.
            printIndexedSchedule(volume.getAirGapScheduleList(), selectedWeekDays);

            // The total number of intervals on the selected days is passed to promptNumbers as the
            // highest index.
            int totalTimeRanges = countIntervals(volume.getAirGapScheduleList(), selectedWeekDays);
            List<Integer> indexes = CliPrompts.promptNumbers(cli, "Index of periods to clear (can insert multiple)", totalTimeRanges);
            if (indexes == null) {
                cli.print("At least one period must be specified");
                return null;
            }

            result = removeIntervals(selectedWeekDays, indexes);
        }

        if (result == null || result.isEmpty()) {
            cli.print("\nAir-gap schedule for volume '" + volume.getName() + "' is now empty\n");
        } else {
            printSchedule(result, "Resulting Schedule");
        }
        return new VolumeConfig(result, null);
    }

    private boolean hasNoScheduleFor(List<FeWeekDay> selectedWeekDays) {
        if (volume.getAirGapScheduleList() == null) return true;
        for (WeekDaySchedule daySchedule : volume.getAirGapScheduleList()) {
            if (selectedWeekDays.contains(daySchedule.getWeekDay())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from the days that were not selected, then rebuilds each selected day from its sorted
     * intervals, skipping any whose running 1-based index is listed. The counter carries on across
     * days: with Mon holding two intervals and Tue one, indexes [2, 3] keep Mon's first interval
     * and drop Tue completely, because a day left with no intervals gets no entry.
     */
    private List<WeekDaySchedule> removeIntervals(List<FeWeekDay> weekDays, List<Integer> indexes) {
        List<WeekDaySchedule> airGapScheduleList = volume.getAirGapScheduleList();

        List<WeekDaySchedule> ret = excludeWeekDays(airGapScheduleList, new HashSet<>(weekDays));

        int idx = 1;
        for (FeWeekDay selectedWeekDay : weekDays) {
            WeekDaySchedule daySchedule = findDaySchedule(selectedWeekDay, airGapScheduleList);
            if (daySchedule != null) {
                List<DisabledTimeRange> timeRanges = daySchedule.getAirGapIntervals().stream().sorted().toList();

                List<DisabledTimeRange> resultingTimeRanges = new ArrayList<>();
                for (DisabledTimeRange interval : timeRanges) {
                    if (indexes.contains(idx)) {
                        // clear interval
                    } else {
                        resultingTimeRanges.add(interval);
                    }
                    idx++;
                }

                if (!resultingTimeRanges.isEmpty()) {
                    ret.add(new WeekDaySchedule(selectedWeekDay, resultingTimeRanges));
                }
            }
        }
        return ret;
    }

    /**
     * Sums the interval counts of the selected days only; days with no entry add nothing.
     */
    private int countIntervals(List<WeekDaySchedule> airGapScheduleList, List<FeWeekDay> weekDays) {
        int totalTimeRanges = 0;
        for (WeekDaySchedule daySchedule : airGapScheduleList) {
            if (weekDays.contains(daySchedule.getWeekDay())) {
                totalTimeRanges += daySchedule.getAirGapIntervals().size();
            }
        }
        return totalTimeRanges;
    }

    private String commandPrefix() {
        return "air-gap --name " + volume.getName() + " ";
    }

    /**
     * Joins short names with commas and puts "and" before the last one: three days give "A, B, and
     * C", two give "A, and B", one gives just that day, and an empty list gives "".
     */
    private String describeWeekDays(List<FeWeekDay> weekDays) {
        StringBuilder describeSelection = new StringBuilder();
        for (int i = 0; i < weekDays.size(); i++) {
            FeWeekDay day = weekDays.get(i);
            describeSelection.append(day.toShortString());
            if (i < weekDays.size() - 2) {
                describeSelection.append(", ");
            } else if (i == weekDays.size() - 2) {
                describeSelection.append(", and ");
            }
        }
        return describeSelection.toString();
    }

    /**
     * Posts the schedule as JSON to the volume's verify endpoint; nothing in this class reads a
     * response.
     */
    private void verifySchedule(String volumeId, List<WeekDaySchedule> resultSchedule) {
        AirGapSchedules schedules = new AirGapSchedules(resultSchedule);
        cli.sendRequest("/api/volumes/" + volumeId + "/verify", schedules.toJson(), null);
    }

    /**
     * Returns a new mutable ArrayList so callers can append to it; a null input returns null.
     */
    private List<WeekDaySchedule> excludeWeekDays(List<WeekDaySchedule> airGapScheduleList, Set<FeWeekDay> days) {
        if (airGapScheduleList == null) return null;
        return airGapScheduleList.stream()
                .filter(e -> !days.contains(e.getWeekDay()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private List<WeekDaySchedule> toSchedule(Map<FeWeekDay, List<DisabledTimeRange>> newSchedule) {
        return mergeIntervals(newSchedule, new ArrayList<>());
    }

    /**
     * Appends one entry per map key to the accumulator and returns that same list. A day already
     * in the accumulator would get a second entry, which is why buildSchedule removes the map's
     * days first. Entries come in HashMap order; printing sorts them.
     */
    private List<WeekDaySchedule> mergeIntervals(Map<FeWeekDay, List<DisabledTimeRange>> newSchedule,
                                                 List<WeekDaySchedule> accumulator) {
        if (accumulator == null) return null;
        for (Map.Entry<FeWeekDay, List<DisabledTimeRange>> entry : newSchedule.entrySet()) {
            accumulator.add(new WeekDaySchedule(entry.getKey(), entry.getValue()));
        }
        return accumulator;
    }

    private void printSchedule(List<WeekDaySchedule> schedule, String modifying) {
        printSchedule(schedule, null, modifying);
    }

    /**
     * With selectedWeekDays given, rows follow that list and days with no entry show "empty";
     * without it, rows follow the sorted days present in the schedule.
     */
    private void printSchedule(List<WeekDaySchedule> schedules, List<FeWeekDay> selectedWeekDays, String modifying) {
        if (schedules == null || schedules.isEmpty()) {
            cli.print("Air-gap schedule is empty");
            return;
        }

        List<WeekDaySchedule> sorted = schedules.stream().sorted().toList();

        TextTable table = new TextTable(2);
        if (modifying != null) {
            // The optional title takes a single cell as its own row above the column headers.
            table.addCell(modifying).endRow();
        }
        table.addCell("Week Day");
        table.addCell("Air-Gap Schedule");
        table.endRow();

        List<FeWeekDay> weekDays = selectedWeekDays == null
                ? sorted.stream().map(WeekDaySchedule::getWeekDay).sorted().toList()
                : selectedWeekDays;

        for (int i = 0; i < weekDays.size(); i++) {
            boolean added = false;

            WeekDaySchedule daySchedule = findDaySchedule(weekDays.get(i), sorted);
            if (daySchedule != null) {
                added = true;
                appendDayRows(table, daySchedule);
            }

            if (!added) {
                table.addCell(weekDays.get(i).toString()).addCell("empty");
            }

            // endRow is called between days but not after the last one.
            if (i < weekDays.size() - 1) {
                table.endRow();
            }
        }

        cli.print(table.toString());
    }

    private WeekDaySchedule findDaySchedule(FeWeekDay day, List<WeekDaySchedule> schedule) {
        for (WeekDaySchedule s : schedule) {
            if (s.getWeekDay() == day) return s;
        }
        return null;
    }

    /**
     * The day name appears only on the first interval's row; later intervals get a blank first
     * cell. Intervals print in stored order, while the indexed view sorts them.
     */
    private void appendDayRows(TextTable builder, WeekDaySchedule schedule) {
        List<DisabledTimeRange> intervals = schedule.getAirGapIntervals();
        for (int i = 0; i < intervals.size(); i++) {
            DisabledTimeRange interval = intervals.get(i);

            if (i == 0) {
                builder.addCell(schedule.getWeekDay().toString()).addCell(interval.toString());
            } else {
                builder.addCell("").addCell(interval.toString());
            }
        }
    }

    /**
     * Selected days with no entry are skipped and use up no index numbers, which keeps the
     * numbering equal to the count used by removeIntervals.
     */
    private void printIndexedSchedule(List<WeekDaySchedule> schedule, List<FeWeekDay> selectedWeekDays) {
        if (schedule == null || schedule.isEmpty()) {
            cli.print("Air-gap schedule is empty");
            return;
        }

        List<WeekDaySchedule> sortedSchedule = schedule.stream().sorted().toList();

        TextTable table = new TextTable(3);
        table.addCell("Index");
        table.addCell("Week Day");
        table.addCell("Air-Gap Schedule");
        table.endRow();

        int index = 1;
        for (int i = 0; i < selectedWeekDays.size(); i++) {
            WeekDaySchedule daySchedule = findDaySchedule(selectedWeekDays.get(i), sortedSchedule);
            if (daySchedule != null) {
                appendIndexedRows(table, daySchedule, index);
                index += daySchedule.getAirGapIntervals().size();
            }

            if (daySchedule != null && i < selectedWeekDays.size() - 1) {
                table.endRow();
            }
        }

        cli.print(table.toString());
    }

    private void appendIndexedRows(TextTable builder, WeekDaySchedule schedule, int startIndex) {
        List<DisabledTimeRange> intervals = schedule.getAirGapIntervals().stream().sorted().toList();

        int index = startIndex;
        for (int i = 0; i < intervals.size(); i++) {
            DisabledTimeRange interval = intervals.get(i);

            builder.addIntCell(index);
            if (i == 0) {
                builder.addCell(schedule.getWeekDay().toString()).addCell(interval.toString());
            } else {
                builder.addCell("").addCell(interval.toString());
            }
            index++;
        }
    }

    /**
     * Sorts the days in enum order and joins them with single spaces; the result is passed to
     * promptWeekDays.
     */
    private String joinWeekDays(List<FeWeekDay> days) {
        return String.join(" ", days.stream()
                .sorted()
                .map(FeWeekDay::toString)
                .toArray(String[]::new));
    }
}
