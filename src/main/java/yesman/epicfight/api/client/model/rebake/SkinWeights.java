package yesman.epicfight.api.client.model.rebake;

/**
 * Up to four normalized joint influences per vertex.
 */
public final class SkinWeights {
	public final int vertexCount;
	/** The joint ids influencing each vertex, four slots per vertex. */
	public final int[] jointIds;
	public final float[] weights;
	/** How many of the four slots each vertex uses. */
	public final int[] counts;

	SkinWeights(int vertexCount) {
		this.vertexCount = vertexCount;
		// Four slots per vertex; vertex indices must be below vertexCount.
		this.jointIds = new int[vertexCount * TemplateRig.MAX_INFLUENCES];
		this.weights = new float[vertexCount * TemplateRig.MAX_INFLUENCES];
		this.counts = new int[vertexCount];
	}

	/** Stores up to four influences from a dense-id weight vector, dropping sub-threshold entries. */
	void store(int vertex, float[] dense) {
		int base = vertex * TemplateRig.MAX_INFLUENCES;
		int stored = 0;
		for (int id = 0; id < dense.length; id++) {
			float weight = dense[id];
			// Weights at or below 1.0E-4 are ignored.
			if (weight <= 1.0E-4F) {
				continue;
			}
			if (stored < TemplateRig.MAX_INFLUENCES) {
				this.jointIds[base + stored] = id;
				this.weights[base + stored] = weight;
				stored++;
			} else {
				// keep the four strongest — replace the weakest kept if this is stronger
				int weakest = 0;
				for (int i = 1; i < TemplateRig.MAX_INFLUENCES; i++) {
					if (this.weights[base + i] < this.weights[base + weakest]) {
						weakest = i;
					}
				}
				if (weight > this.weights[base + weakest]) {
					this.jointIds[base + weakest] = id;
					this.weights[base + weakest] = weight;
				}
			}
		}
		// Every vertex ends with at least one influence, so counts is never 0.
		if (stored == 0) {
			// a weightless vertex rides joint 0 rigidly
			this.jointIds[base] = 0;
			this.weights[base] = 1.0F;
			stored = 1;
		}
		// renormalize the kept weights
		float total = 0.0F;
		for (int i = 0; i < stored; i++) {
			total += this.weights[base + i];
		}
		if (total > 0.0F) {
			for (int i = 0; i < stored; i++) {
				this.weights[base + i] /= total;
			}
		} else {
			this.weights[base] = 1.0F;
		}
		this.counts[vertex] = stored;
	}
}
