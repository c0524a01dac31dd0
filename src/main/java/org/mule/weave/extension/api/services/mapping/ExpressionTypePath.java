package org.mule.weave.extension.api.services.mapping;

import org.mule.weave.v2.api.tooling.expression.Expression;

/**
 * An output path such as "a.b.c", relative to rootExpression, or to the whole script when
 * rootExpression is null.
 */
public class ExpressionTypePath {

    public final Expression rootExpression;

    public final String typePath;

    public ExpressionTypePath(Expression rootExpression, String typePath) {
        this.rootExpression = rootExpression;
        this.typePath = typePath;
    }
}
