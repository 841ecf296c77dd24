/*
 * Single-method interface for a dimension's number, so a lambda can implement it.
 */
package kd.epm.eb.spread.template.dimension;

public interface IDimension {

    String getNumber();
}
