uniform mat4 uMVPMatrix;
uniform mat4 uTexMatrix;
attribute vec4 position;
attribute vec4 inputTextureCoordinate;
attribute vec4 textureCoordinate2;
varying vec2 textureCoordinate;
varying vec2 secondCoordinate;

void main() {
    gl_Position = uMVPMatrix * position;
    textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;
    secondCoordinate = (uTexMatrix * textureCoordinate2).xy;
}
