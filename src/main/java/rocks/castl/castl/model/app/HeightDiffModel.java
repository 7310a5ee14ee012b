/*
 * Plain model holding a single integer height difference, readable either through the public field
 * or through its getter and setter.
 */
package rocks.castl.castl.model.app;

public class HeightDiffModel extends AppModel {

	public int heightDiff;

	public int getHeightDiff() {
		return heightDiff;
	}

	public void setHeightDiff(int heightDiff) {
		this.heightDiff = heightDiff;
	}
}
