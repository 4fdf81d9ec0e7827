#version 110
// Passes the fixed-function texture coordinates of the full-screen quad on.
void main() {
	gl_TexCoord[0] = gl_MultiTexCoord0;
	gl_Position = ftransform();
}
