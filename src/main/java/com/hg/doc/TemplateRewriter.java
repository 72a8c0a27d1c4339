/*
 * Renames variable references in template text. rewriteTemplate walks each {% ... %} block, passes
 * its trimmed body to rewriteParams, and copies text outside blocks unchanged; in PARAM_MODE it
 * then also replaces ${old} with ${new} across the whole result. rewriteParams picks the reference
 * forms by mode and swaps them by plain text replacement. $p. references go through
 * replaceParamRef instead, so a longer name that shares the prefix is left alone.
 */
package com.hg.doc;

import com.hg.util.StringUtil;

/**
 * Rewrites references to a renamed variable inside template expressions.
 */

public class TemplateRewriter {

    /**
     * The mode selects which reference forms get rewritten; SET_MODE and ATTR_SET_MODE include the
     * set forms.
     */
    public static final int PARAM_MODE = 0, SET_MODE = 1, QUERY_MODE = 2,
        ATTR_MODE = 3, ATTR_SET_MODE = 4;
    
    /**
    * Renames a variable in every {% ... %} block of the template; in
    * PARAM_MODE also in ${name} references.
    * @param template the template text
    * @param oldName the old name
    * @param newName the new name
    * @param mode one of the mode constants
    * @return the rewritten template
    */
    public static String rewriteTemplate(String template,
        String oldName, String newName, int mode) {
        StringBuffer result = new StringBuffer();
        int pos = template.indexOf("{%");
        while (pos >= 0) {
            if (pos > 0) {
                result.append(template.substring(0, pos));
            }
            // Drops the copied prefix and the opening {%, so endPos is measured within the block
            // body.
            template = template.substring(pos + 2);
            int endPos = template.indexOf("%}");
            // endPos > 0 means a non-empty body; the body is trimmed, so {% x %} comes back as
            // {%x%}.
            if (endPos > 0) {
                String function = template.substring(0, endPos).trim();
                // A body of only whitespace is dropped together with its delimiters.
                if (function.length() > 0) {
                    // A leading ! is kept out of the rewrite and put back as {%!.
                    if (function.charAt(0) != '!') {
                        result.append("{%");
                        result.append(rewriteParams(function,
                            oldName, newName, mode));
                        result.append("%}");
                    } else {
                        result.append("{%!");
                        result.append(rewriteParams(function.substring(1),
                            oldName, newName, mode));
                        result.append("%}");
                    }
                }
                template = template.substring(endPos + 2);
            } else if (endPos == 0) {
                template = template.substring(2);
            }
            pos = template.indexOf("{%");
        }
        result.append(template);
        String res = result.toString();
        // This replacement covers the whole text, inside blocks as well as outside.
        if (mode == PARAM_MODE && res.length() > 0 &&
                res.indexOf("${") >= 0) {
            res = StringUtil.replace(res,
                new StringBuffer("${").append(oldName).append("}").toString(),
                new StringBuffer("${").append(newName).append("}").toString());
        }
        return res;
    }

    /**
    * Renames a variable inside one template expression.
    * @param function the expression
    * @param oldName the old variable name
    * @param newName the new variable name
    * @param mode one of the mode constants, e.g. ATTR_MODE
    * @return the rewritten expression
    */
    public static String rewriteParams(String function,
        String oldName, String newName, int mode) {
        // Each search string ends with the quote or dot after the name, e.g. a('old' or $old., so
        // old does not match inside a longer name such as older.
        if (mode == ATTR_MODE || mode == ATTR_SET_MODE) {
            function = StringUtil.replace(function, new String[]{
                new StringBuffer("doc_att('").append(oldName).append(
                    "'").toString(),
                new StringBuffer("a('").append(oldName).append("'").toString(),
                new StringBuffer("doc_val('").append(oldName).append(
                    "'").toString(),
                new StringBuffer("v('").append(oldName).append("'").toString(),
                new StringBuffer("$").append(oldName).append(".").toString(),
                new StringBuffer("$a.").append(oldName).append(".").toString()},
                new String[]{
                new StringBuffer("doc_att('").append(newName).append(
                    "'").toString(),
                new StringBuffer("a('").append(newName).append("'").toString(),
                new StringBuffer("doc_val('").append(newName).append(
                    "'").toString(),
                new StringBuffer("v('").append(newName).append("'").toString(),
                new StringBuffer("$").append(newName).append(".").toString(),
                new StringBuffer("$a.").append(newName).append(".").toString()});
        } else if (mode == PARAM_MODE) {
            function = StringUtil.replace(function, new String[]{
                new StringBuffer("p('").append(oldName).append("'").toString(),
                new StringBuffer("doc_param('").append(oldName).
                    append("'").toString()},
                new String[]{
                new StringBuffer("p('").append(newName).append("'").toString(),
                new StringBuffer("doc_param('").append(newName).
                    append("'").toString()});
            // $p.name has no fixed character after it, so replaceParamRef checks the next
            // character instead.
            function = replaceParamRef(function,
                new StringBuffer("$p.").append(oldName).toString(),
                new StringBuffer("$p.").append(newName).toString());
        } else if (mode == QUERY_MODE) {
            function = StringUtil.replace(function, new String[]{
                new StringBuffer("doc_qry('").append(oldName).append(
                    "'").toString(),
                new StringBuffer("q('").append(oldName).append("'").toString()},
                new String[]{
                new StringBuffer("doc_qry('").append(newName).append(
                    "'").toString(),
                new StringBuffer("q('").append(newName).append("'").toString()});
        }
        // A separate if rather than else-if, so ATTR_SET_MODE applies both the attribute and the
        // set replacements.
        if (mode == SET_MODE || mode == ATTR_SET_MODE) {
            function = StringUtil.replace(function, new String[]{
                new StringBuffer("doc_set('").append(oldName).append(
                    "'").toString(),
                new StringBuffer("s('").append(oldName).append("'").toString(),
                new StringBuffer("$s.").append(oldName).append(".").toString()},
                new String[]{
                new StringBuffer("doc_set('").append(newName).append(
                    "'").toString(),
                new StringBuffer("s('").append(newName).append("'").toString(),
                new StringBuffer("$s.").append(newName).append(".").toString()});
        }
        return function;
    }

    /**
     * Replaces each occurrence of oldRef unless the next character can continue a Java identifier;
     * with oldRef $p.id and newRef $p.key, "$p.id+1" becomes "$p.key+1" while "$p.idx" stays.
     */
    private static String replaceParamRef(String function, String oldRef,
        String newRef) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int idx = function.indexOf(oldRef);
        while (idx >= 0) {
            int end = idx + oldRef.length();
            sb.append(function, from, idx);
            // Reaching the end of the text counts as a name boundary.
            if (end < function.length() &&
                    Character.isJavaIdentifierPart(function.charAt(end))) {
                sb.append(oldRef);
            } else {
                sb.append(newRef);
            }
            // The search resumes after the match, so inserted text is never scanned again.
            from = end;
            idx = function.indexOf(oldRef, from);
        }
        sb.append(function.substring(from));
        return sb.toString();
    }
}
