/*
 * A close status to set on one source row when its bill is written back; no rule of this module
 * produces one.
 */
package kd.bos.service.botp.track.bizentity;

public class BillCloseItem {
}
