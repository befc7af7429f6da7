/*
 * Adapts a string matcher to test components: an accessor function extracts one string property
 * from a component, and the wrapped matcher judges that value. As a Hamcrest TypeSafeMatcher, null
 * or non-TestComponent values fail before matchesSafely runs.
 */
package com.atlassian.plugins.jstestrunner.runner.matchers;

import com.atlassian.plugins.jstestrunner.pageobjects.TestComponent;

import java.util.function.Function;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public class TestComponentMatcher extends TypeSafeMatcher<TestComponent> {

    private final Matcher<String> chainedMatcher;
    private final Function<TestComponent, String> propertyAccessor;

    public TestComponentMatcher(Matcher<String> chainedMatcher, Function<TestComponent, String> propertyAccessor) {
        this.chainedMatcher = chainedMatcher;
        this.propertyAccessor = propertyAccessor;
    }

    @Override
    public boolean matchesSafely(TestComponent testComponent) {
        // Whatever the accessor returns, including null, is passed unchanged to the chained
        // matcher.
        return chainedMatcher.matches(propertyAccessor.apply(testComponent));
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("test component matches \"");
        // The chained matcher writes its own description between the quotes.
        chainedMatcher.describeTo(description);
        description.appendText("\"");
    }

}
