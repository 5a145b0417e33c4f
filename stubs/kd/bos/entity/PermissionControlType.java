/* Stand-in for the platform (not part of the permission module): how permissions control an entity (dimension,
   dimension fields, function control, publishing apps); stored as JSON in t_meta_entity. */
package kd.bos.entity;

import java.util.List;

public class PermissionControlType {

    private String dimension;
    private String dataDimensionField;
    private String dataAssistDimensionField;
    private List<String> publishApps;
    private boolean controlFunction;
    private boolean emptyObject;
    private boolean forbidDataPerm;
    private boolean anonymousUserControl;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }

    public String getDataAssistDimensionField() {
        return dataAssistDimensionField;
    }

    public void setDataAssistDimensionField(String dataAssistDimensionField) {
        this.dataAssistDimensionField = dataAssistDimensionField;
    }

    public List<String> getPublishApps() {
        return publishApps;
    }

    public void setPublishApps(List<String> publishApps) {
        this.publishApps = publishApps;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    public boolean isEmptyObject() {
        return emptyObject;
    }

    public void setEmptyObject(boolean emptyObject) {
        this.emptyObject = emptyObject;
    }

    public boolean isForbidDataPerm() {
        return forbidDataPerm;
    }

    public void setForbidDataPerm(boolean forbidDataPerm) {
        this.forbidDataPerm = forbidDataPerm;
    }

    public boolean isAnonymousUserControl() {
        return anonymousUserControl;
    }

    public void setAnonymousUserControl(boolean anonymousUserControl) {
        this.anonymousUserControl = anonymousUserControl;
    }
}
