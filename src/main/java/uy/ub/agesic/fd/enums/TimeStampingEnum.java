/*
 * Timestamping options; LOCAL is the only value declared here.
 */
package uy.ub.agesic.fd.enums;

public enum TimeStampingEnum {
    LOCAL
}
