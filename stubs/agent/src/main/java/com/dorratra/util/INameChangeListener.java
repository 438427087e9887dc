/* Stand-in for the APM agent's INameChangeListener (host interface): told the agent's new name after it changed. */
package com.dorratra.util;

public interface INameChangeListener
{
    void INameChangeListener_nameChanged(String newName);
}
