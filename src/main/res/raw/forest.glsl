precision mediump float;
varying vec2 textureCoordinate;
#ifdef ANDROID_VIDEO
uniform samplerExternalOES inputImageTexture;
#else
uniform sampler2D inputImageTexture;
#endif
// forest: greens lifted, reds and blues held back, a little more contrast

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 tinted = color.rgb * vec3(0.92, 1.08, 0.95);
    gl_FragColor = vec4(clamp((tinted - 0.5) * 1.1 + 0.5, 0.0, 1.0), color.a);
}
