/*
 * A Velocity line directive named html that writes the string form of its first argument directly
 * to the output. It renders nothing when there is no argument or the argument evaluates to null,
 * and it returns true in every case.
 */
package org.obdeno.taurus.web.security;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;

public class HtmlDirective extends Directive {

    private static final String name = "html";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        // LINE means the directive takes its arguments in parentheses and has no body or #end.
        return LINE;
    }

    @Override
    public boolean render(InternalContextAdapter context, Writer writer, Node node)
            throws IOException, ResourceNotFoundException, ParseErrorException,
            MethodInvocationException {

        if (0 == node.jjtGetNumChildren()) {
            return true;
        }

        Node child = node.jjtGetChild(0);
        if (child == null) {
            return true;
        }

        // Evaluates the argument node against the current template context, so a reference such as
        // $x resolves to its value.
        Object obj = child.value(context);
        if (obj == null) {
            return true;
        }

        writer.write(obj.toString());
        return true;
    }

}
