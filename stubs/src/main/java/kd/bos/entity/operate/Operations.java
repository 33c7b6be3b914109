// Stand-in for the platform: the operations configured for an entity.
package kd.bos.entity.operate;

public class Operations {
    private String delete;

    public String getDelete() {
        return delete;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }
}
