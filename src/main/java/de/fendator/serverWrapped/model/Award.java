/*
 * A named accolade with its flavour text, built by AwardService.
 */
package de.fendator.serverWrapped.model;

public record Award(String name, String description) {
}
