/*
 * Single-method interface giving a member's number.
 */
package kd.epm.eb.spread.template.dimension;

public interface IDimensionMember {

    String getNumber();
}
