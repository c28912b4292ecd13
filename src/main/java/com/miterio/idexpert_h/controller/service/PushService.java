/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.miterio.idexpert_h.controller.service;

public class PushService {}
