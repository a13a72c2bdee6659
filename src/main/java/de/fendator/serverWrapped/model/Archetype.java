/*
 * Fixed catalogue of player personas, each with a display name, a one-line description and a pool
 * of three joke titles. ArchetypeService scores every persona except the last against a player's
 * stats and returns one constant. titleFor then maps the player's uuid to one title from that
 * constant's pool, so the same player always sees the same title for a given archetype.
 */
package de.fendator.serverWrapped.model;

import java.util.List;
import java.util.UUID;

/**
 * Declaration order matters: ArchetypeService collects scores in an EnumMap, which iterates in
 * this order, and keeps the first of equal top scores, so moving a constant changes who wins a
 * tie.
 */
public enum Archetype {
    /**
     * Every constant passes three titles after the description; titleFor takes the modulo of the
     * pool size, so a pool of another size still works but changes which title each uuid gets.
     */
    CAVE_GOBLIN("Cave Goblin", "Sees a mountain, sees a personal problem.",
            "Minister of Questionable Mining Decisions", "Undersecretary of the Deepslate Department",
            "Chief Executive of Digging Straight Down"),
    PROFESSIONAL_VICTIM("Professional Victim", "The respawn button has muscle memory now.",
            "Director of Repeated Learning Experiences", "Five-Star Reviewer of the Respawn Screen",
            "Loyal Customer of the Death Message"),
    CERTIFIED_MENACE("Certified Menace", "PvP logs remember your name.",
            "Local Threat With a Sword", "Head of Unprovoked Diplomacy",
            "Regional Generator of PvP Complaints"),
    SLEEP_DEPRIVED_BUILDER("Sleep Deprived Builder", "One more block. Always one more block.",
            "Chairperson of Placing One More Block", "Licensed Scaffolding Abuser",
            "Architect of 3 AM Decisions"),
    THE_TOURIST("The Tourist", "Has seen more of the map than the actual base.",
            "Cartographer of Places Nobody Asked About", "Long-Distance Nowhere Enthusiast",
            "Honorary Citizen of the World Border"),
    WALKING_INSURANCE_CLAIM("Walking Insurance Claim", "Gravity and lava are not your friends.",
            "Chief Executive of Gravity Testing", "Preferred Customer of Lava Insurance",
            "Field Researcher of Fall Damage"),
    MOB_ACCOUNTANT("Mob Accountant", "Keeps the local mob population in check, aggressively.",
            "Hostile Mob Performance Reviewer", "Regional Manager of Pest Control",
            "Auditor of the Local Zombie Census"),
    FREQUENT_FLYER("Frequent Flyer", "Owns a bed but lives in the sky.",
            "Platinum Member of the Firework Airline", "Air Traffic Control's Biggest Problem",
            "Chief Officer of Unscheduled Landings"),
    MASTER_ANGLER("Master Angler", "The fish fear the sound of your boots.",
            "Supreme Commander of the Fishing Rod", "Negotiator With the Local Cod Union",
            "Part-Time Ocean Vacuum"),
    ANIMAL_MATCHMAKER("Animal Matchmaker", "Runs the server's most successful dating service.",
            "Chief Cupid of the Cow Pen", "Director of Suspicious Wheat Distribution",
            "Head of Barnyard Human Resources"),
    EMERALD_CAPITALIST("Emerald Capitalist", "Has personally destabilized the villager economy.",
            "Chairman of the Emerald Reserve", "Founder and Sole Shareholder of Big Trade",
            "Chief Exploiter of Librarian Labor"),
    ENCHANTMENT_GREMLIN("Enchantment Gremlin", "Hoards XP like it's a personality trait.",
            "Keeper of Suspicious Glowing Books", "Level 30 and Emotionally Attached",
            "Grand Curator of Lapis Expenses"),
    VILLAGE_HERO("Village Hero", "Shows up whenever the bell rings.",
            "Honorary Employee of the Month, Every Month", "Chief of Volunteer Pillager Removal",
            "Bearer of the Discount Crown"),
    PROFESSIONAL_SLEEPER("Professional Sleeper", "Speedruns the night, every night.",
            "Regional Champion of Skipping the Night", "Chief Officer of Immediate Bedtime",
            "Certified Phantom Prevention Specialist"),
    SECOND_CHANCE_COLLECTOR("Second Chance Collector", "Death keeps sending invoices, totems keep paying.",
            "Chief Beneficiary of Totem Insurance", "Collector of Refunded Deaths",
            "Preferred Client of the Evoker Estate"),
    /**
     * Only reachable through ArchetypeService when a player has zero deaths and at least ten hours
     * of play.
     */
    THE_UNKILLABLE("The Unkillable", "The death screen is just a rumor to you.",
            "Certified Immortal, Terms and Conditions Apply", "The Respawn Screen's Greatest Mystery",
            "Undefeated Champion of Staying Alive"),
    /**
     * Never scored: ArchetypeService returns it as the fallback when no other archetype reaches a
     * score of 1.0.
     */
    PEACEFUL_FARMER("Peaceful Farmer", "Just here for the vibes and the crops.",
            "Reliable Citizen With Suspiciously Normal Stats", "Keeper of the Quiet Life", "Chief Vibes Officer");

    private final String displayName;
    private final String description;
    /**
     * Immutable copy of the varargs titles; List.of also rejects a null title during class
     * initialization.
     */
    private final List<String> titles;

    Archetype(String displayName, String description, String... titles) {
        this.displayName = displayName;
        this.description = description;
        this.titles = List.of(titles);
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    /** A title chosen from this archetype's pool, stable for a given uuid. */
    public String titleFor(UUID uuid) {
        // floorMod keeps the index in range for negative hash codes, where % would go negative: a
        // hash of -7 with three titles gives index 2, not -1. UUID.hashCode is computed from the
        // uuid's bits, so the choice is the same on every call and every restart.
        return titles.get(Math.floorMod(uuid.hashCode(), titles.size()));
    }
}
