// Stand-in for the platform: how a conversion was started.
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw, SpecDraw
}
