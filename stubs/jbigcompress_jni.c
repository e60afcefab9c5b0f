/*
 * Stand-in for the maker's native library jbigcompress_jni, which can't be had: the two natives of
 * com.sytadex.pub.util.JBigCompress, handing the JBIG1 (ITU-T T.82) coding on to Debian's libjbig
 * (jbigkit). compress takes the 1-bit BMP that SignBitmapUtil.convert1BitBmp writes (62-byte
 * header, rows padded to 32 bits, in the order written) and returns the JBIG data of that image;
 * decompress returns that BMP again. Each returns null on input it cannot read.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <jbig.h>

#define BMP_HEADER_SIZE 62

struct buffer {
	unsigned char *data;
	size_t len;
};

static void append(unsigned char *start, size_t len, void *file)
{
	struct buffer *out = file;
	out->data = realloc(out->data, out->len + len);
	memcpy(out->data + out->len, start, len);
	out->len += len;
}

static unsigned long read_le(const unsigned char *p, int n)
{
	unsigned long value = 0;
	while (n--)
		value = (value << 8) | p[n];
	return value;
}

static void write_le(unsigned char *p, unsigned long value, int n)
{
	for (int i = 0; i < n; i++)
		p[i] = (unsigned char) (value >> (8 * i));
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, size_t len)
{
	jbyteArray result = (*env)->NewByteArray(env, (jsize) len);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, (jsize) len, (const jbyte *) data);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_sytadex_pub_util_JBigCompress_compress(JNIEnv *env, jclass cls, jbyteArray source)
{
	if (source == NULL)
		return NULL;
	jsize len = (*env)->GetArrayLength(env, source);
	unsigned char *bmp = (unsigned char *) (*env)->GetByteArrayElements(env, source, NULL);
	jbyteArray result = NULL;
	unsigned long width = 0, height = 0, offset = 0;
	if (len >= BMP_HEADER_SIZE && bmp[0] == 'B' && bmp[1] == 'M' && read_le(bmp + 28, 2) == 1) {
		offset = read_le(bmp + 10, 4);
		width = read_le(bmp + 18, 4);
		height = read_le(bmp + 22, 4);
	}
	unsigned long stride = (width + 31) / 32 * 4, rowBytes = (width + 7) / 8;
	if (width > 0 && height > 0 && width < 0x10000 && height < 0x10000
			&& offset + stride * height <= (unsigned long) len) {
		unsigned char *image = malloc(rowBytes * height);
		for (unsigned long y = 0; y < height; y++)
			memcpy(image + y * rowBytes, bmp + offset + y * stride, rowBytes);
		struct buffer out = { NULL, 0 };
		struct jbg_enc_state state;
		jbg_enc_init(&state, width, height, 1, &image, append, &out);
		jbg_enc_out(&state);
		jbg_enc_free(&state);
		result = to_java(env, out.data, out.len);
		free(out.data);
		free(image);
	}
	(*env)->ReleaseByteArrayElements(env, source, (jbyte *) bmp, JNI_ABORT);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_sytadex_pub_util_JBigCompress_decompress(JNIEnv *env, jclass cls, jbyteArray source)
{
	if (source == NULL)
		return NULL;
	jsize len = (*env)->GetArrayLength(env, source);
	unsigned char *data = (unsigned char *) (*env)->GetByteArrayElements(env, source, NULL);
	jbyteArray result = NULL;
	struct jbg_dec_state state;
	jbg_dec_init(&state);
	if (jbg_dec_in(&state, data, (size_t) len, NULL) == JBG_EOK && jbg_dec_getplanes(&state) == 1) {
		unsigned long width = jbg_dec_getwidth(&state), height = jbg_dec_getheight(&state);
		unsigned long stride = (width + 31) / 32 * 4, rowBytes = (width + 7) / 8;
		unsigned long size = BMP_HEADER_SIZE + stride * height;
		unsigned char *bmp = calloc(1, size);
		unsigned char *image = jbg_dec_getimage(&state, 0);
		bmp[0] = 'B';
		bmp[1] = 'M';
		write_le(bmp + 2, size, 4);
		write_le(bmp + 10, BMP_HEADER_SIZE, 4);
		write_le(bmp + 14, 40, 4);
		write_le(bmp + 18, width, 4);
		write_le(bmp + 22, height, 4);
		write_le(bmp + 26, 1, 2);
		write_le(bmp + 28, 1, 2);
		write_le(bmp + 34, stride * height, 4);
		write_le(bmp + 50, 2, 4);
		/* Palette: entry 0 black, entry 1 white, as SignBitmapUtil writes it. */
		memset(bmp + 58, 0xff, 3);
		for (unsigned long y = 0; y < height; y++)
			memcpy(bmp + BMP_HEADER_SIZE + y * stride, image + y * rowBytes, rowBytes);
		result = to_java(env, bmp, size);
		free(bmp);
	}
	jbg_dec_free(&state);
	(*env)->ReleaseByteArrayElements(env, source, (jbyte *) data, JNI_ABORT);
	return result;
}
