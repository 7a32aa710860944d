/*
 * Wraps a progressbar-library bar that draws ASCII progress on System.out. Because the maximum is
 * fixed at 100, callers report progress as a percentage.
 */
package io.zalnetia;

import me.tongfei.progressbar.ConsoleProgressBarConsumer;
import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarBuilder;
import me.tongfei.progressbar.ProgressBarStyle;

/**
 * Progress reporter
 */
public class ConsoleProgressBar {

    private final ProgressBar progressBar;

    public ConsoleProgressBar(String taskName) {
        this.progressBar = new ProgressBarBuilder()
                .setStyle(ProgressBarStyle.ASCII)
                .setTaskName(taskName)
                .setInitialMax(100L)
                .setConsumer(new ConsoleProgressBarConsumer(System.out))
                .build();
    }

    public void setProgress(long absoluteProgress) {
        // Sets the absolute position, not an increment.
        progressBar.stepTo(absoluteProgress);
    }

    public boolean isComplete() {
        // True only when the current value equals the maximum of 100 exactly.
        return progressBar.getCurrent() == progressBar.getMax();
    }

    public void close() {
        progressBar.close();
    }
}
