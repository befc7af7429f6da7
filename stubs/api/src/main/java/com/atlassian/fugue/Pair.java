// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.fugue;

import java.util.Objects;

/** Two values; equal when both are equal. */
public final class Pair<A, B>
{
    private final A left;
    private final B right;

    public Pair(A left, B right)
    {
        this.left = left;
        this.right = right;
    }

    public A left()
    {
        return left;
    }

    public B right()
    {
        return right;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Pair && Objects.equals(left, ((Pair<?, ?>) o).left) && Objects.equals(right, ((Pair<?, ?>) o).right);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(left, right);
    }

    @Override
    public String toString()
    {
        return "(" + left + ", " + right + ")";
    }
}
