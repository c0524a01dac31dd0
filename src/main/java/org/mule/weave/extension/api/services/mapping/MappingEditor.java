/*
 * Base type for editing a mapping: it exposes the mapping's expression model and lets callers
 * replace the expression at a type path or delete an output path.
 */
package org.mule.weave.extension.api.services.mapping;

import org.mule.weave.v2.api.tooling.expression.Expression;

public abstract class MappingEditor {

    public abstract Expression getModel();

    public abstract void updateExpression(ExpressionTypePath expressionTypePath, String newExpression);

    public abstract void deleteOutputPath(ExpressionTypePath path);
}
