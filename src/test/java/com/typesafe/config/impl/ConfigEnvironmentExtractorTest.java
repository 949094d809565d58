/*
 * Checks that ConfigEnvironmentExtractor, given a config parsed from a HOCON string, returns the
 * environment-style substitution names. The cases cover optional, dotted, merged, concatenated,
 * listed and nested substitutions.
 */
package com.typesafe.config.impl;

import com.typesafe.config.ConfigFactory;

import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConfigEnvironmentExtractorTest {

    private static Set<String> extract(String hocon) {
        return new ConfigEnvironmentExtractor(ConfigFactory.parseString(hocon))
                .extractEnvironmentVariablesSubstitutions();
    }

    @Test
    public void findsEachEnvironmentVariableSubstitution() {
        assertEquals(Set.of("DB_HOST", "DB_PORT", "HOME"),
                extract("db { host = ${DB_HOST}, port = ${?DB_PORT} }\npath = ${HOME}\nname = app"));
    }

    @Test
    public void checksEveryPathElementAndOnlyEnvironmentLikeNames() {
        // Each element of a dotted path is tested on its own, so one path gives two names.
        assertEquals(Set.of("APP", "PORT"), extract("a = ${APP.PORT}"));
        // Lowercase and digit-leading names are excluded.
        assertEquals(Set.of("B"), extract("a = ${app.B}, b = ${Lower}, c = ${9LIVES}"));
    }

    @Test
    public void searchesEveryMergedValueAndSkipsPlainOnes() {
        assertEquals(Set.of("A", "B"), extract("a = ${A}\na = ${B}"));
        // A quoted "${D}" is plain text, not a substitution.
        assertEquals(Set.of(), extract("a = 1\nb = { c = \"${D}\" }"));
    }

    @Test
    public void searchesConcatenationsListsAndObjectsWithin() {
        assertEquals(Set.of("X", "Y", "Z"), extract("a = foo${X}\nb = [${Y}, {c = ${Z}}]"));
        // Both values merged into the same key are searched.
        assertEquals(Set.of("BASE", "X"), extract("a = ${BASE}\na { x = ${X} }"));
    }
}
