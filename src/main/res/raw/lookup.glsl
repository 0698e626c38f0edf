precision mediump float;
varying vec2 textureCoordinate;
#ifdef ANDROID_VIDEO
uniform samplerExternalOES inputImageTexture;
#else
uniform sampler2D inputImageTexture;
#endif
// 512 x 512 lookup table: 8 x 8 tiles of 64 x 64, blue picks the tile, red and green the texel
uniform sampler2D inputImageTexture2;
uniform float intensity;

vec4 lookup(float tile, vec2 redGreen) {
    vec2 cell = vec2(mod(tile, 8.0), floor(tile / 8.0));
    return texture2D(inputImageTexture2, cell * 0.125 + 0.5 / 512.0 + redGreen * (63.0 / 512.0));
}

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float blue = color.b * 63.0;
    vec4 mapped = mix(lookup(floor(blue), color.rg), lookup(ceil(blue), color.rg), fract(blue));
    gl_FragColor = vec4(mix(color.rgb, mapped.rgb, intensity), color.a);
}
