/*
 * Collects, from a config tree, the names used in substitution references that look like
 * environment variables, such as HOME in ${HOME}. The public entry point walks each value under
 * the root object, and a recursive helper descends through objects, lists, delayed merges and
 * concatenations down to reference nodes. Results from every branch are merged into sets, so a
 * name referenced many times appears once.
 */
package com.typesafe.config.impl;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigEnvironmentExtractor {

    private Config config;

    // Matches path elements that look like environment variable names
    private Pattern variableRegexWithGroup;

    public ConfigEnvironmentExtractor(Config config) {
        this.config = config;
        // Anchored on both ends, so a whole path element must be uppercase letters, digits or
        // underscores and not start with a digit: "HOME" and "_X1" match, while "home" or "1X" do
        // not.
        variableRegexWithGroup = Pattern.compile("^([A-Z_][A-Z0-9_]*)$");
    }

    public Set<String> extractEnvironmentVariablesSubstitutions() {
        Set<String> envVariableSubstitutions = new HashSet<>();

        // Only the values are scanned; key names never count as variables.
        for (Map.Entry<String, ConfigValue> configEntry : config.root().entrySet()) {
            envVariableSubstitutions.addAll(extractEnvironmentVariableSubstitutions(configEntry.getValue()));
        }

        return envVariableSubstitutions;
    }

    private Set<String> extractEnvironmentVariableSubstitutions(ConfigValue configValue) {
        Set<String> envVariableSubstitutions = new HashSet<>();

        if (configValue instanceof ConfigReference) {

            if (((ConfigReference) configValue).expression() != null && ((ConfigReference) configValue).expression().path() != null ) {

                Path refPath = ((ConfigReference) configValue).expression().path();

                // Every element of the path is tested, so ${app.PORT} yields PORT and ${A.B}
                // yields both A and B; the loop ends when remainder() returns null after the last
                // element.
                while (refPath != null && refPath.first() != null) {

                    Matcher matcher = variableRegexWithGroup.matcher(refPath.first());
                    if (matcher.matches()) {
                        envVariableSubstitutions.add(matcher.group(0));
                    }

                    refPath = refPath.remainder();
                }
            }
        }
        else if (configValue instanceof ConfigDelayedMerge) {

            ConfigDelayedMerge configDelayedMerge = (ConfigDelayedMerge) configValue;
            // All stacked values are visited, so a reference that a later value overrides is still
            // reported.
            for(AbstractConfigValue unmergedConfigValue : configDelayedMerge.unmergedValues()) {
                envVariableSubstitutions.addAll(extractEnvironmentVariableSubstitutions(unmergedConfigValue));
            }
        }
        else if (configValue instanceof ConfigDelayedMergeObject) {

            for(AbstractConfigValue unmergedConfigValue : ((ConfigDelayedMergeObject) configValue).unmergedValues()) {
                envVariableSubstitutions.addAll(extractEnvironmentVariableSubstitutions(unmergedConfigValue));
            }
        }
        else if (configValue instanceof ConfigObject) {

            for(ConfigValue childConfigValue : ((ConfigObject) configValue).values()) {
                envVariableSubstitutions.addAll(extractEnvironmentVariableSubstitutions(childConfigValue));
            }
        }
        else if (configValue instanceof ConfigList) {

            for(ConfigValue childConfigValue : (ConfigList) configValue) {
                envVariableSubstitutions.addAll(extractEnvironmentVariableSubstitutions(childConfigValue));
            }
        }
        else if (configValue instanceof ConfigConcatenation) {

            // A concatenation such as foo${BAR} keeps its pieces in a private field with no accessor.
            try {
                Field pieces = ConfigConcatenation.class.getDeclaredField("pieces");
                pieces.setAccessible(true);
                // group(0) below is the whole element, since the pattern spans the entire string.
                // Each piece is cast to ConfigValue, so a non-value piece would throw
                // ClassCastException.
                for(Object piece : (List<?>) pieces.get(configValue)) {
                    envVariableSubstitutions.addAll(extractEnvironmentVariableSubstitutions((ConfigValue) piece));
                }
            }
            catch (ReflectiveOperationException e) {
                // Wraps reflection failures as unchecked, so callers need no checked handling.
                throw new IllegalStateException(e);
            }
        }

        // Strings, numbers and other plain values fall through every branch and contribute an
        // empty set.
        return envVariableSubstitutions;
    }
}
