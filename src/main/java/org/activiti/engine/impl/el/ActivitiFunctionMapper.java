package org.activiti.engine.impl.el;

import java.lang.reflect.Method;

import javax.el.FunctionMapper;

/**
 * A Function Mapper that does not map anything...
 */
public class ActivitiFunctionMapper extends FunctionMapper {
  
  @Override
  public Method resolveFunction(String prefix, String localName) {
    // Every prefix and name resolves to no method, so expressions have no functions available.
    return null;
  }
  
}
