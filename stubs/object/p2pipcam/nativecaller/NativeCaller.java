// Stand-in for the camera maker's native library, which can't be had here:
// the two members VideoActivity calls, decoding H.264 through jcodec.
package object.p2pipcam.nativecaller;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;

public class NativeCaller {
	public static int DecodeH264Frame(byte[] h264, int keyFrame, byte[] yuv, int size, int[] widthHeight) {
		Picture pic = new H264Decoder().decodeFrame(ByteBuffer.wrap(h264, 0, size),
				new byte[][] {new byte[yuv.length * 2 / 3], new byte[yuv.length / 6], new byte[yuv.length / 6]});
		if (pic == null) {
			return 0;
		}
		int w = pic.getCroppedWidth(), h = pic.getCroppedHeight(), pos = 0;
		for (int plane = 0; plane < 3; plane++) {
			int shift = plane == 0 ? 0 : 1;
			byte[] data = pic.getPlaneData(plane);
			for (int y = 0; y < h >> shift; y++) {
				for (int x = 0; x < w >> shift; x++) {
					yuv[pos++] = (byte) (data[y * pic.getPlaneWidth(plane) + x] + 128);
				}
			}
		}
		widthHeight[0] = w;
		widthHeight[1] = h;
		return pos;
	}

	public static void YUV4202RGB565(byte[] yuv, byte[] rgb565, int w, int h) {
		int uStart = w * h, vStart = uStart + (w / 2) * (h / 2);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = (y / 2) * (w / 2) + x / 2;
				int l = 298 * ((yuv[y * w + x] & 0xFF) - 16) + 128;
				int u = (yuv[uStart + c] & 0xFF) - 128, v = (yuv[vStart + c] & 0xFF) - 128;
				int r = clamp((l + 409 * v) >> 8), g = clamp((l - 100 * u - 208 * v) >> 8), b = clamp((l + 516 * u) >> 8);
				int pixel = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
				rgb565[2 * (y * w + x)] = (byte) pixel;
				rgb565[2 * (y * w + x) + 1] = (byte) (pixel >> 8);
			}
		}
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
