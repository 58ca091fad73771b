// Stand-in for the ActionBar-PullToRefresh library (a fork no registry serves): what a
// PullToRefreshAttacher is built with.
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    HeaderTransformer headerTransformer;
    int headerLayout;
    boolean refreshOnUp;

    public static class Builder {
        private final Options options = new Options();

        public Builder headerTransformer(HeaderTransformer transformer) {
            options.headerTransformer = transformer;
            return this;
        }

        /** Layout inflated as the header shown while pulling and refreshing. */
        public Builder headerLayout(int layoutRes) {
            options.headerLayout = layoutRes;
            return this;
        }

        /** With true a pull past the threshold starts the refresh only when the finger is lifted. */
        public Builder refreshOnUp(boolean refreshOnUp) {
            options.refreshOnUp = refreshOnUp;
            return this;
        }

        public Options build() {
            if (options.headerTransformer == null) options.headerTransformer = new HeaderTransformer();
            return options;
        }
    }
}
