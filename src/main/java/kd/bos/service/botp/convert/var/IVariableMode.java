/*
 * A variable of a rule: a name that conditions and formulas read.
 */
package kd.bos.service.botp.convert.var;

public interface IVariableMode {
}
