package flow

/**
 * Marks a flow screen whose state the flow's relays read to pick the next step.
 */
interface Checklist
