package com.ibm.websphere.query.base;

import java.io.Serializable;

/**
 * A call of a function of the store, such as UPPER(title).
 */
public class Function implements IFunction, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int dataType;
    private final IFunctionElement[] functionElements;

    /**
     * @param name the function's name
     * @param dataType the java.sql.Types code of the function's result
     * @param functionElements the arguments, in order
     */
    public Function(String name, int dataType, IFunctionElement[] functionElements) {
        this.name = name;
        this.dataType = dataType;
        this.functionElements = functionElements == null ? new IFunctionElement[0]
                : (IFunctionElement[]) functionElements.clone();
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public IFunctionElement[] getFunctionElements() {
        return (IFunctionElement[]) functionElements.clone();
    }

    public void buildString(ISelectQueryCallback callback, StringBuffer sb) throws QueryException {
        callback.buildFunction(this, sb);
    }
}
