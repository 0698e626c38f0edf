precision mediump float;
varying vec2 textureCoordinate;
varying vec2 secondCoordinate;
#ifdef ANDROID_VIDEO
uniform samplerExternalOES inputImageTexture;
uniform samplerExternalOES inputImageTexture2;
#else
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
#endif
// 0 shows only the first input; the second grows from the centre in a circle until 1
uniform float progress;
uniform vec2 resolution;

void main() {
    vec2 aspect = resolution.y > 0.0 ? vec2(resolution.x / resolution.y, 1.0) : vec2(1.0);
    float radius = progress * length(aspect) * 0.5;
    if (length((textureCoordinate - 0.5) * aspect) < radius) {
        gl_FragColor = texture2D(inputImageTexture2, secondCoordinate);
    } else {
        gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
    }
}
