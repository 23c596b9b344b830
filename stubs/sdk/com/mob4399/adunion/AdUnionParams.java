// Stand-in for the 4399 ad union SDK (not served by any registry): init parameters.
package com.mob4399.adunion;

public class AdUnionParams {
    final String appKey;
    final boolean debug;

    private AdUnionParams(Builder builder) {
        appKey = builder.appKey;
        debug = builder.debug;
    }

    public static class Builder {
        private final String appKey;
        private boolean debug;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public AdUnionParams build() {
            return new AdUnionParams(this);
        }
    }
}
