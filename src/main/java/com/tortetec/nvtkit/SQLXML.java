package com.tortetec.nvtkit;

/**
 * A value type of this package that ParameterSetter / ResultGetter / MapException pass around;
 * no member of it is used.
 */
public interface SQLXML {
}
