/*
 * Mutable holder that bundles a target object, a method name, an array of parameter classes and a
 * TabRecord so they can travel as one value. Every field starts null and changes only through its
 * setter. No checks are made, and the array is stored and returned as given.
 */
package com.lorreto.vblocker;

public class InvokeInfo {
    private Object target ;
    private String methodName ;
    private Class<?>[] parameterTypes ;
    private TabRecord reference ;

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public void setParameterTypes(Class<?>[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    public TabRecord getReference() {
        return reference;
    }

    public void setReference(TabRecord reference) {
        this.reference = reference;
    }
}
