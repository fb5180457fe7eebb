package com.galnorel.samam.model;

/**
 * Reply of RetroInterface.getFaq.
 */
public class Faqs {
}
