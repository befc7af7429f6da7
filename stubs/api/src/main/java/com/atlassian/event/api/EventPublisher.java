// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.event.api;

public interface EventPublisher
{
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
