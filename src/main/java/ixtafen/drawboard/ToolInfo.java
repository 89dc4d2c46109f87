/*
 * Bundles a tool's id, label and target class, set at construction.
 */
package ixtafen.drawboard;

class ToolInfo {

	int id;
	String label;
	Class target;

	public ToolInfo(int id_res, String label_res, Class target_res) {
		this.id = id_res;
		this.label = label_res;
		this.target = target_res;
	}
}
