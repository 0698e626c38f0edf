// Stand-in for React Native's MainPackageConfig: the settings of the main package, here the Fresco image pipeline.
package com.facebook.react.shell;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class MainPackageConfig {
    private final ImagePipelineConfig frescoConfig;

    private MainPackageConfig(Builder builder) {
        frescoConfig = builder.frescoConfig;
    }

    public ImagePipelineConfig getFrescoConfig() {
        return frescoConfig;
    }

    public static class Builder {
        private ImagePipelineConfig frescoConfig;

        public Builder setFrescoConfig(ImagePipelineConfig frescoConfig) {
            this.frescoConfig = frescoConfig;
            return this;
        }

        public MainPackageConfig build() {
            return new MainPackageConfig(this);
        }
    }
}
