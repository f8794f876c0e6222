dojo.provide("example.Unresolved");

// Requires a module that no bundle holds: it stays a placeholder, and serving this one fails.
dojo.require("example.Missing");
