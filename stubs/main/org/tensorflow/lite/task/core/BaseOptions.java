// Stand-in for TF Lite Task's BaseOptions (no TF Lite runtime on the JVM): just carries the thread count.
package org.tensorflow.lite.task.core;

public class BaseOptions {
    private final int numThreads;

    private BaseOptions(int numThreads) { this.numThreads = numThreads; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private int numThreads = -1;

        public Builder setNumThreads(int numThreads) { this.numThreads = numThreads; return this; }

        public BaseOptions build() { return new BaseOptions(numThreads); }
    }
}
