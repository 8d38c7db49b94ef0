package com.cyreza.base;

/**
 * Ai Object Template: the type of the table-row wrappers such as ObjectTemplate. No code calls a
 * row wrapper through this type, so it declares no members.
 */
public interface AiOT
{
}
