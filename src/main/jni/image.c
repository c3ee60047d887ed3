/* libimage: water ripples over the background picture, drawn with OpenGL ES 2.0 (native side of Getfuctionjni). */
#include <jni.h>
#include <GLES2/gl2.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_com_garsania_notewallpaper_Getfuctionjni_##name

static int nx, ny, radius, nidx;
static float step, width, height;
static float *cur, *old, *pos, *tex; /* heights now and one step before, vertices, texture coordinates */
static GLushort *idx;
static GLuint program, texture;

static const char *vertex = "attribute vec2 p, c; varying vec2 v;"
		"void main() { v = c; gl_Position = vec4(p, 0.0, 1.0); }";
/* Bitmap pixels are ARGB ints: in memory B, G, R, A. */
static const char *fragment = "precision mediump float; uniform sampler2D t; varying vec2 v;"
		"void main() { gl_FragColor = texture2D(t, v).bgra; }";

static void attach(GLenum type, const char *source) {
	GLuint shader = glCreateShader(type);
	glShaderSource(shader, 1, &source, NULL);
	glCompileShader(shader);
	glAttachShader(program, shader);
	glDeleteShader(shader);
}

JNIEXPORT void FN(freeBuffers)(JNIEnv *env, jclass c) {
	free(cur); free(old); free(pos); free(tex); free(idx);
	cur = old = pos = tex = NULL;
	idx = NULL;
	glDeleteTextures(1, &texture);
	glDeleteProgram(program);
	texture = program = 0;
}

JNIEXPORT void FN(initRipple)(JNIEnv *env, jclass c, jobject bitmap, jfloat s, jfloat size, jint w, jint h) {
	FN(freeBuffers)(env, c);
	jclass bc = (*env)->GetObjectClass(env, bitmap);
	int bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	int bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	jintArray pixels = (*env)->NewIntArray(env, bw * bh);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
			pixels, 0, bw, 0, 0, bw, bh);
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	glGenTextures(1, &texture);
	glBindTexture(GL_TEXTURE_2D, texture);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
	glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, bw, bh, 0, GL_RGBA, GL_UNSIGNED_BYTE, p);
	(*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
	(*env)->DeleteLocalRef(env, pixels);

	step = s; radius = size; width = w; height = h;
	nx = w / s + 2; /* the last column and row reach past the surface's edge */
	ny = h / s + 2;
	cur = calloc(nx * ny, sizeof(float));
	old = calloc(nx * ny, sizeof(float));
	pos = malloc(nx * ny * 2 * sizeof(float));
	tex = malloc(nx * ny * 2 * sizeof(float));
	idx = malloc((nx - 1) * (ny - 1) * 6 * sizeof(GLushort));
	nidx = 0;
	for (int j = 0; j < ny; j++)
		for (int i = 0; i < nx; i++) {
			int k = j * nx + i;
			pos[2 * k] = i * s / w * 2 - 1;
			pos[2 * k + 1] = 1 - j * s / h * 2;
			if (i < nx - 1 && j < ny - 1) {
				GLushort quad[] = { k, k + 1, k + nx, k + 1, k + nx + 1, k + nx };
				for (int q = 0; q < 6; q++)
					idx[nidx++] = quad[q];
			}
		}

	program = glCreateProgram();
	attach(GL_VERTEX_SHADER, vertex);
	attach(GL_FRAGMENT_SHADER, fragment);
	glBindAttribLocation(program, 0, "p");
	glBindAttribLocation(program, 1, "c");
	glLinkProgram(program);
	glViewport(0, 0, w, h);
}

JNIEXPORT void FN(Rippletouchevent)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
	if (!cur)
		return;
	int gx = x / step + 0.5f, gy = y / step + 0.5f;
	for (int j = gy - radius; j <= gy + radius; j++)
		for (int i = gx - radius; i <= gx + radius; i++)
			/* the border rows and columns stay still */
			if (i > 0 && j > 0 && i < nx - 1 && j < ny - 1
					&& (i - gx) * (i - gx) + (j - gy) * (j - gy) <= radius * radius)
				cur[j * nx + i] -= 4 * step;
}

JNIEXPORT void FN(renderFrame)(JNIEnv *env, jclass c) {
	if (!cur)
		return;
	for (int j = 1; j < ny - 1; j++)
		for (int i = 1; i < nx - 1; i++) {
			int k = j * nx + i;
			old[k] = (cur[k - 1] + cur[k + 1] + cur[k - nx] + cur[k + nx]) / 2 - old[k];
			old[k] -= old[k] / 32;
		}
	float *t = cur;
	cur = old;
	old = t;
	for (int j = 0; j < ny; j++)
		for (int i = 0; i < nx; i++) {
			int k = j * nx + i, in = i > 0 && j > 0 && i < nx - 1 && j < ny - 1;
			float u = (i * step + (in ? cur[k + 1] - cur[k - 1] : 0)) / width;
			float v = (j * step + (in ? cur[k + nx] - cur[k - nx] : 0)) / height;
			/* the picture came turned by 270 degrees: turn it back */
			tex[2 * k] = v;
			tex[2 * k + 1] = 1 - u;
		}
	glUseProgram(program);
	glBindTexture(GL_TEXTURE_2D, texture);
	glVertexAttribPointer(0, 2, GL_FLOAT, GL_FALSE, 0, pos);
	glVertexAttribPointer(1, 2, GL_FLOAT, GL_FALSE, 0, tex);
	glEnableVertexAttribArray(0);
	glEnableVertexAttribArray(1);
	glDrawElements(GL_TRIANGLES, nidx, GL_UNSIGNED_SHORT, idx);
}
