#version 110
// The frame plus a soft glow: a 5x5 average of its neighbourhood, squared so bright parts glow most.
uniform sampler2D renderSampler;
void main() {
	vec2 uv = gl_TexCoord[0].st;
	vec3 glow = vec3(0.0);
	for (int i = -2; i <= 2; i++) {
		for (int j = -2; j <= 2; j++) {
			glow += texture2D(renderSampler, uv + vec2(float(i), float(j)) * 0.003).rgb;
		}
	}
	glow /= 25.0;
	gl_FragColor = vec4(texture2D(renderSampler, uv).rgb + glow * glow * 0.5, 1.0);
}
