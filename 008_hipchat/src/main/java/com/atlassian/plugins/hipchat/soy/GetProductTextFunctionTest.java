/*
 * Tests GetProductTextFunction against a mocked ApplicationProperties and I18nResolver. Both tests
 * expect the function to look up the product display name and pass it to the resolver as the first
 * argument after the key, followed by the caller's values. generate is expected to return the
 * resolved text escaped for JavaScript and wrapped in double quotes, while apply returns the
 * resolved text unchanged.
 */
package com.atlassian.plugins.hipchat.soy;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.JsExpression;
import com.atlassian.templaterenderer.JavaScriptEscaper;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class GetProductTextFunctionTest
{
    @Mock
    private ApplicationProperties applicationProperties;
    @Mock
    private I18nResolver i18nResolver;

    @Before
    public void setUp() throws Exception
    {
    }

    @Test
    public void testGenerate()
    {
        String myDisplayName = "My Product";
        String i18nKey = "some-string";
        String i18nValue = "My {1} I18N {2} for product '{0}'.";
        String value1 = "short";
        String value2 = "text";

        String expectedResult = "My " + value1 + " I18N \" + value2 + \" for product \'\" + myDisplayName + \"\'";

        String escapedValue = JavaScriptEscaper.escape(expectedResult);

        // The expected expression is a JavaScript string literal: the escaped text between two
        // double quotes.
        JsExpression expectedJsExpression = new JsExpression("\"" + escapedValue + "\"");



        when(applicationProperties.getDisplayName()).thenReturn(myDisplayName);
        // The stub only answers for the key, the display name, value1 and value2 in that order;
        // any other arguments get Mockito's default null and the comparison fails.
        when(i18nResolver.getText(i18nKey, myDisplayName, value1, value2)).thenReturn(expectedResult);

        GetProductTextFunction getProductTextFunction = new GetProductTextFunction(i18nResolver, applicationProperties);
        // The arguments are JsExpressions wrapping plain text, yet the stub expects the raw
        // strings, so the function must hand the resolver each expression's text.
        JsExpression generatedValue = getProductTextFunction.generate(new JsExpression(i18nKey), new JsExpression(value1), new JsExpression(value2));

        Assert.assertEquals(generatedValue.getText(), expectedJsExpression.getText());
    }

    @Test
    public void testApply()
    {
        String myDisplayName = "My Product";
        String i18nKey = "some-string";
        String i18nValue = "My {1} I18N {2} for product '{0}'.";
        String value1 = "short";
        String value2 = "text";

        String expectedResult = "My " + value1 + " I18N \" + value2 + \" for product \'\" + myDisplayName + \"\'";


        when(applicationProperties.getDisplayName()).thenReturn(myDisplayName);
        when(i18nResolver.getText(i18nKey, myDisplayName, value1, value2)).thenReturn(expectedResult);

        GetProductTextFunction getProductTextFunction = new GetProductTextFunction(i18nResolver, applicationProperties);
        String appliedValue = getProductTextFunction.apply(i18nKey, value1, value2);

        Assert.assertEquals(appliedValue, expectedResult);
    }
}
