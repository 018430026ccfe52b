#!/usr/bin/env bash
# Makes the meter's network namespace (needs root): `up` links it to this machine by a veth pair, `down`
# removes it. The addresses are settings: P1_HOST_ADDR (this machine's end) and P1_METER_ADDR (the meter's).
set -euo pipefail
ns=vdbmeter host=${P1_HOST_ADDR:-10.231.0.1} meter=${P1_METER_ADDR:-10.231.0.2}
case "${1:-up}" in
  up)
    ip netns list | grep -qw "$ns" && exit 0
    ip netns add "$ns"
    ip link add vdbmeter0 type veth peer name vdbmeter1 netns "$ns"
    ip addr add "$host/24" dev vdbmeter0 && ip link set vdbmeter0 up
    ip -n "$ns" addr add "$meter/24" dev vdbmeter1
    ip -n "$ns" link set vdbmeter1 up && ip -n "$ns" link set lo up ;;
  down) ip netns del "$ns" 2>/dev/null || true; ip link del vdbmeter0 2>/dev/null || true ;;
esac
