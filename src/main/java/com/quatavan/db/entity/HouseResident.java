/*
 * Empty entity type with no fields or behaviour of its own.
 */
package com.quatavan.db.entity;

public class HouseResident { }
