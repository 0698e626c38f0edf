precision mediump float;
varying vec2 textureCoordinate;
#ifdef ANDROID_VIDEO
uniform samplerExternalOES inputImageTexture;
#else
uniform sampler2D inputImageTexture;
#endif
// first curves, then grey, then the second curves
uniform sampler2D toneCurveTexture;
uniform sampler2D toneCurveTexture2;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 curved = vec3(texture2D(toneCurveTexture, vec2(color.r, 0.5)).r,
                       texture2D(toneCurveTexture, vec2(color.g, 0.5)).g,
                       texture2D(toneCurveTexture, vec2(color.b, 0.5)).b);
    float grey = dot(curved, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(texture2D(toneCurveTexture2, vec2(grey, 0.5)).r,
                        texture2D(toneCurveTexture2, vec2(grey, 0.5)).g,
                        texture2D(toneCurveTexture2, vec2(grey, 0.5)).b,
                        color.a);
}
