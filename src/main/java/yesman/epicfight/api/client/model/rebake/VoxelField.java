package yesman.epicfight.api.client.model.rebake;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * A sparse voxel grid carrying a joint-weight vector per cell and diffusing those vectors through occupied
 * space, so that a query point inside the occupied band inherits the weights of its spatial surroundings.
 *
 * <p>Only cells that marked points actually touch - dilated by a number of layers - are instantiated, and those
 * are packed into a compact slot array. The grid spans the given bounding box. Weight vectors only live in
 * occupied cells, so diffusion is confined to the occupied band.</p>
 */
public final class VoxelField {
	private final float originX;
	private final float originY;
	private final float originZ;
	private final float cellSize;
	private final int sizeX;
	private final int sizeY;
	private final int sizeZ;
	private final int jointCount;

	/** Maps a grid cell to its dense slot, or -1 for cells outside the occupied band. */
	private final int[] slotOf;
	/** The cell index owning each occupied slot. */
	private final IntArrayList slotCells = new IntArrayList();

	/** Weight vectors, {@code [slots * jointCount]}, double-buffered for diffusion. */
	private float[] values;
	private float[] scratch;
	/** Which slots carry seeded weights, which are held fixed during diffusion. */
	private boolean[] fixed;
	/** Which slots carry a weight vector at all, seeded or diffused in. */
	private boolean[] known;

	/**
	 * restBox is read as {minX, minY, minZ, maxX, maxY, maxZ}, and pad is added on every side.
	 */
	public VoxelField(float[] restBox, float pad, int cellsPerLongestAxis, int jointCount) {
		float minX = restBox[0] - pad;
		float minY = restBox[1] - pad;
		float minZ = restBox[2] - pad;
		float spanX = restBox[3] - restBox[0] + pad * 2.0F;
		float spanY = restBox[4] - restBox[1] + pad * 2.0F;
		float spanZ = restBox[5] - restBox[2] + pad * 2.0F;

		float longest = Math.max(spanX, Math.max(spanY, spanZ));
		// The lower bound keeps cellSize non-zero for a degenerate box, so the divisions in cellAt
		// stay finite. For example, a longest span of 2.0 with 16 cells per axis gives a cellSize
		// of 0.125.
		this.cellSize = Math.max(longest / Math.max(1, cellsPerLongestAxis), 1.0E-4F);
		this.originX = minX;
		this.originY = minY;
		this.originZ = minZ;
		// The extra cell keeps a point lying exactly on the max face inside the grid. In the
		// example above, a span of 2.0 gives ceil(16) + 1 = 17 cells.
		this.sizeX = Math.max(1, (int)Math.ceil(spanX / this.cellSize) + 1);
		this.sizeY = Math.max(1, (int)Math.ceil(spanY / this.cellSize) + 1);
		this.sizeZ = Math.max(1, (int)Math.ceil(spanZ / this.cellSize) + 1);
		this.jointCount = jointCount;

		this.slotOf = new int[this.sizeX * this.sizeY * this.sizeZ];
		Arrays.fill(this.slotOf, -1);
	}

	public float cellSize() {
		return this.cellSize;
	}

	/** The linear cell index of a point, or -1 if it falls outside the grid. */
	private int cellAt(float x, float y, float z) {
		// floor rather than an int cast, so points just below the origin map to -1 and are
		// rejected instead of landing in cell 0.
		int cx = (int)Math.floor((x - this.originX) / this.cellSize);
		int cy = (int)Math.floor((y - this.originY) / this.cellSize);
		int cz = (int)Math.floor((z - this.originZ) / this.cellSize);

		if (cx < 0 || cy < 0 || cz < 0 || cx >= this.sizeX || cy >= this.sizeY || cz >= this.sizeZ) {
			return -1;
		}

		// Cells are laid out with x varying fastest, then y, then z; dilate and diffuse decode
		// indices in the same order.
		return (cz * this.sizeY + cy) * this.sizeX + cx;
	}

	/** Allocates a dense slot for a cell, if it does not already have one. */
	private int occupy(int cell) {
		if (cell < 0) {
			return -1;
		}

		int slot = this.slotOf[cell];

		if (slot < 0) {
			slot = this.slotCells.size();
			this.slotOf[cell] = slot;
			this.slotCells.add(cell);
		}

		return slot;
	}

	/**
	 * Marks a point (and nothing else) as occupied. Call for every surface vertex before {@link #dilate(int)}.
	 */
	public void markOccupied(float x, float y, float z) {
		this.occupy(this.cellAt(x, y, z));
	}

	/**
	 * Grows the occupied band by {@code layers} cells along each axis.
	 */
	public void dilate(int layers) {
		for (int pass = 0; pass < layers; pass++) {
			// A snapshot, so cells added during this pass are not expanded until the next one;
			// each pass grows the band by exactly one face step.
			int[] current = this.slotCells.toIntArray();

			for (int cell : current) {
				int x = cell % this.sizeX;
				int y = (cell / this.sizeX) % this.sizeY;
				int z = cell / (this.sizeX * this.sizeY);

				for (int axis = 0; axis < 3; axis++) {
					for (int side = -1; side <= 1; side += 2) {
						int nx = x + (axis == 0 ? side : 0);
						int ny = y + (axis == 1 ? side : 0);
						int nz = z + (axis == 2 ? side : 0);

						if (nx >= 0 && ny >= 0 && nz >= 0 && nx < this.sizeX && ny < this.sizeY && nz < this.sizeZ) {
							this.occupy((nz * this.sizeY + ny) * this.sizeX + nx);
						}
					}
				}
			}
		}
	}

	/**
	 * Finalises the band: allocates value storage and scratch for diffusion. Call after all {@code markOccupied}
	 * and {@code dilate} calls and before seeding.
	 */
	public void allocate() {
		// The slot count is frozen here. Occupying more cells afterwards would hand out slots
		// beyond these arrays.
		int slots = this.slotCells.size();
		this.values = new float[slots * this.jointCount];
		this.scratch = new float[slots * this.jointCount];
		this.fixed = new boolean[slots];
		this.known = new boolean[slots];
	}

	/**
	 * Seeds a fixed weight vector at a point. Points outside the band are ignored. Where several seeds land in
	 * the same cell, each new one is averaged with the stored value.
	 */
	public void seed(float x, float y, float z, float[] weights) {
		int cell = this.cellAt(x, y, z);

		if (cell < 0) {
			return;
		}

		int slot = this.slotOf[cell];

		if (slot < 0) {
			return;
		}

		int base = slot * this.jointCount;

		if (this.fixed[slot]) {
			for (int j = 0; j < this.jointCount; j++) {
				// Repeated seeds favour the latest one: seeds a, b and c give a/4 + b/4 + c/2.
				// weights must hold at least jointCount entries.
				this.values[base + j] = (this.values[base + j] + weights[j]) * 0.5F;
			}
		} else {
			System.arraycopy(weights, 0, this.values, base, this.jointCount);
			this.fixed[slot] = true;
			this.known[slot] = true;
		}
	}

	/**
	 * Whether any weight has been seeded yet.
	 */
	public boolean hasSeeds() {
		// fixed stays null until allocate runs.
		if (this.fixed == null) {
			return false;
		}

		for (boolean f : this.fixed) {
			if (f) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Diffuses seeded weights across the occupied band by iterated averaging over the six face neighbours,
	 * holding the seeded slots fixed. Stops early once no new slot became known after the first few iterations.
	 */
	public void diffuse(int iterations) {
		if (this.values == null || this.slotCells.isEmpty()) {
			return;
		}

		int slots = this.slotCells.size();

		for (int iteration = 0; iteration < iterations; iteration++) {
			// Fixed slots are skipped below, so this copy is what carries their values into the
			// swapped buffer.
			System.arraycopy(this.values, 0, this.scratch, 0, this.values.length);
			boolean grew = false;

			for (int slot = 0; slot < slots; slot++) {
				if (this.fixed[slot]) {
					continue;
				}

				int cell = this.slotCells.getInt(slot);
				int x = cell % this.sizeX;
				int y = (cell / this.sizeX) % this.sizeY;
				int z = cell / (this.sizeX * this.sizeY);

				int neighbours = 0;
				int base = slot * this.jointCount;
				// Reads come only from values, the previous iteration, so slot order does not
				// matter, and a slot that becomes known now feeds its neighbours only from the
				// next iteration on.
				Arrays.fill(this.scratch, base, base + this.jointCount, 0.0F);

				for (int axis = 0; axis < 3; axis++) {
					for (int side = -1; side <= 1; side += 2) {
						int nx = x + (axis == 0 ? side : 0);
						int ny = y + (axis == 1 ? side : 0);
						int nz = z + (axis == 2 ? side : 0);

						if (nx < 0 || ny < 0 || nz < 0 || nx >= this.sizeX || ny >= this.sizeY || nz >= this.sizeZ) {
							continue;
						}

						int neighbourSlot = this.slotOf[(nz * this.sizeY + ny) * this.sizeX + nx];

						if (neighbourSlot < 0 || !this.known[neighbourSlot]) {
							continue;
						}

						int neighbourBase = neighbourSlot * this.jointCount;

						for (int j = 0; j < this.jointCount; j++) {
							this.scratch[base + j] += this.values[neighbourBase + j];
						}

						neighbours++;
					}
				}

				if (neighbours != 0) {
					float inverse = 1.0F / neighbours;

					for (int j = 0; j < this.jointCount; j++) {
						this.scratch[base + j] *= inverse;
					}

					if (!this.known[slot]) {
						this.known[slot] = true;
						grew = true;
					}
				}
			}

			float[] swap = this.values;
			this.values = this.scratch;
			this.scratch = swap;

			// At least ten iterations run before stopping early, since the first chance to break
			// is iteration 9.
			if (!grew && iteration > 8) {
				break;
			}
		}
	}

	/**
	 * Samples the weight field at a point, or {@code null} if the point lies outside the diffused band entirely.
	 * Seeded cells return their fixed weights; interior cells return the diffused value.
	 */
	@Nullable
	public float[] sample(float x, float y, float z) {
		int cell = this.cellAt(x, y, z);

		if (cell < 0 || this.values == null) {
			return null;
		}

		int slot = this.slotOf[cell];

		if (slot < 0 || !this.known[slot]) {
			return null;
		}

		// The caller gets a copy, so changing it cannot alter the field.
		float[] result = new float[this.jointCount];
		System.arraycopy(this.values, slot * this.jointCount, result, 0, this.jointCount);

		return result;
	}
}
