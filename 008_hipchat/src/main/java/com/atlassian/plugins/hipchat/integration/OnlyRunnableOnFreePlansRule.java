/*
 * A JUnit method rule that skips test methods marked with OnlyRunnableOnFreePlans when the test
 * properties say the HipChat plan is not free. For those methods, the test body is swapped for a
 * statement whose failed assumption makes JUnit report the test as skipped. Every other method
 * runs unchanged.
 */
package com.atlassian.plugins.hipchat.integration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.Assume;
import org.junit.rules.MethodRule;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;

public class OnlyRunnableOnFreePlansRule implements MethodRule
{

    @Override
    public Statement apply(Statement base, FrameworkMethod method, Object target)
    {
        Statement result = base;
        if (hasOnlyRunnableOnFreePlansAnnotation(method) && !HipChatTestProperties.HIPCHAT_PLAN_IS_FREE)
        {
            result = new IgnoreStatement();
        }
        return result;
    }

    private static boolean hasOnlyRunnableOnFreePlansAnnotation(FrameworkMethod method)
    {
        return method.getAnnotation(OnlyRunnableOnFreePlans.class) != null;
    }

    private static class IgnoreStatement extends Statement
    {
        IgnoreStatement()
        {
        }

        @Override
        public void evaluate()
        {
            // A false assumption makes JUnit mark the test as skipped instead of failed.
            Assume.assumeTrue(false);
        }
    }

    /**
     * Kept at runtime so the rule can find it on the test method by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface OnlyRunnableOnFreePlans
    {
    }
}
