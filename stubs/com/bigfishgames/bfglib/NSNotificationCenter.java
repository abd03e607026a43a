// Stand-in for the publisher SDK's notification center (a working replacement; the SDK is not served).
// Observers are registered by method name and called, on the posting thread, through the public
// method of that name that takes an NSNotification.
package com.bigfishgames.bfglib;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class NSNotificationCenter
{
    private static final NSNotificationCenter s_defaultCenter = new NSNotificationCenter();

    private static class Registration
    {
        Object observer;
        String methodName;
        String name;
        Object object;
    }

    private final CopyOnWriteArrayList<Registration> m_registrations = new CopyOnWriteArrayList<Registration>();

    public static NSNotificationCenter defaultCenter()
    {
        return s_defaultCenter;
    }

    /** A null object receives the notification whatever object it carries. */
    public void addObserver(Object observer, String methodName, String name, Object object)
    {
        Registration registration = new Registration();
        registration.observer = observer;
        registration.methodName = methodName;
        registration.name = name;
        registration.object = object;
        m_registrations.add(registration);
    }

    /** Drops every registration of the observer. */
    public void removeObserver(Object observer)
    {
        for (Registration registration : m_registrations)
        {
            if (registration.observer == observer)
            {
                m_registrations.remove(registration);
            }
        }
    }

    public void postNotification(String name, Object object)
    {
        NSNotification notification = new NSNotification(object);
        for (Registration registration : m_registrations)
        {
            if (registration.name.equals(name) && (registration.object == null || registration.object.equals(object)))
            {
                try
                {
                    registration.observer.getClass().getMethod(registration.methodName, NSNotification.class).invoke(registration.observer, notification);
                }
                catch (NoSuchMethodException | IllegalAccessException e)
                {
                    Log.e("NSNotificationCenter", name + ": no public method " + registration.methodName + "(NSNotification)");
                }
                catch (java.lang.reflect.InvocationTargetException e)
                {
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }
}
