// Stand-in for the platform: whether a conversion records links to its source rows.
package kd.bos.entity.botp;

public enum LinkRecordType {
    Link, OnlyCopy
}
