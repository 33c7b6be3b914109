// Stand-in for the platform: how the values of several source rows are combined.
package kd.bos.entity.botp;

public enum FieldSumType {
    First, Sum
}
