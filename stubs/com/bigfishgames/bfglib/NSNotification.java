// Stand-in for the publisher SDK's notification (the SDK is not served): it carries the posted object.
package com.bigfishgames.bfglib;

public class NSNotification
{
    private final Object m_object;

    public NSNotification(Object object)
    {
        m_object = object;
    }

    public Object getObject()
    {
        return m_object;
    }
}
