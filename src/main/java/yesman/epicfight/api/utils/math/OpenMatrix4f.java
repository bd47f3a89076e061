package yesman.epicfight.api.utils.math;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

/**
 * A mutable 4x4 matrix of column vectors, named {@code m<column><row>}: a point transforms as
 * {@code x' = m00 * x + m10 * y + m20 * z + m30}, so the translation sits in m30, m31 and m32.
 * A new matrix is the identity.
 */
public class OpenMatrix4f {
	public float m00 = 1.0F, m01, m02, m03;
	public float m10, m11 = 1.0F, m12, m13;
	public float m20, m21, m22 = 1.0F, m23;
	public float m30, m31, m32, m33 = 1.0F;

	public OpenMatrix4f() {
	}

	public OpenMatrix4f setIdentity() {
		return this.load(new OpenMatrix4f());
	}

	/** Copies {@code src} into this matrix. */
	public OpenMatrix4f load(OpenMatrix4f src) {
		this.m00 = src.m00; this.m01 = src.m01; this.m02 = src.m02; this.m03 = src.m03;
		this.m10 = src.m10; this.m11 = src.m11; this.m12 = src.m12; this.m13 = src.m13;
		this.m20 = src.m20; this.m21 = src.m21; this.m22 = src.m22; this.m23 = src.m23;
		this.m30 = src.m30; this.m31 = src.m31; this.m32 = src.m32; this.m33 = src.m33;
		return this;
	}

	/** {@code left · right}: {@code right} applies first. With a null {@code dest} a new matrix is returned. */
	public static OpenMatrix4f mul(OpenMatrix4f left, OpenMatrix4f right, @Nullable OpenMatrix4f dest) {
		OpenMatrix4f product = importFromMojangMatrix(exportToMojangMatrix(left).mul(exportToMojangMatrix(right)));
		return dest == null ? product : dest.load(product);
	}

	/** This matrix becomes {@code this · m}, so {@code m} applies first. */
	public OpenMatrix4f mulBack(OpenMatrix4f m) {
		return mul(this, m, this);
	}

	/** The inverse of {@code src}; with a null {@code dest} a new matrix is returned. */
	public static OpenMatrix4f invert(OpenMatrix4f src, @Nullable OpenMatrix4f dest) {
		OpenMatrix4f inverse = importFromMojangMatrix(exportToMojangMatrix(src).invert());
		return dest == null ? inverse : dest.load(inverse);
	}

	public OpenMatrix4f invert() {
		return invert(this, this);
	}

	/** A new matrix equal to this one without its translation; this matrix is left as it is. */
	public OpenMatrix4f removeTranslation() {
		OpenMatrix4f copy = new OpenMatrix4f().load(this);
		copy.m30 = 0.0F;
		copy.m31 = 0.0F;
		copy.m32 = 0.0F;
		return copy;
	}

	public static OpenMatrix4f importFromMojangMatrix(Matrix4f matrix) {
		OpenMatrix4f result = new OpenMatrix4f();
		result.m00 = matrix.m00(); result.m01 = matrix.m01(); result.m02 = matrix.m02(); result.m03 = matrix.m03();
		result.m10 = matrix.m10(); result.m11 = matrix.m11(); result.m12 = matrix.m12(); result.m13 = matrix.m13();
		result.m20 = matrix.m20(); result.m21 = matrix.m21(); result.m22 = matrix.m22(); result.m23 = matrix.m23();
		result.m30 = matrix.m30(); result.m31 = matrix.m31(); result.m32 = matrix.m32(); result.m33 = matrix.m33();
		return result;
	}

	public static Matrix4f exportToMojangMatrix(OpenMatrix4f matrix) {
		return new Matrix4f(matrix.m00, matrix.m01, matrix.m02, matrix.m03, matrix.m10, matrix.m11, matrix.m12, matrix.m13,
				matrix.m20, matrix.m21, matrix.m22, matrix.m23, matrix.m30, matrix.m31, matrix.m32, matrix.m33);
	}
}
