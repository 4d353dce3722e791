/** Stand-in for the platform's kd.bos.metadata.treebuilder.FilterFieldBuildOption: options of building filter columns. */
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
    private boolean compatibleProductMode;

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
