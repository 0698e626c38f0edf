precision mediump float;
varying vec2 textureCoordinate;
#ifdef ANDROID_VIDEO
uniform samplerExternalOES inputImageTexture;
#else
uniform sampler2D inputImageTexture;
#endif
// each channel looked up in the tone curve texture (its own curve, then the rgb curve)
uniform sampler2D toneCurveTexture;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    gl_FragColor = vec4(texture2D(toneCurveTexture, vec2(color.r, 0.5)).r,
                        texture2D(toneCurveTexture, vec2(color.g, 0.5)).g,
                        texture2D(toneCurveTexture, vec2(color.b, 0.5)).b,
                        color.a);
}
