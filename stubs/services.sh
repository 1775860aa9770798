#!/usr/bin/env bash
# Starts what the SMS API back end needs on this machine, installing what is missing:
# MariaDB (database "sms" with src/main/resources/schema.sql; the tests make their own "sms_test"),
# Redis, the Mongo stand-in and the HTTP stand-ins of stubs/; with the argument "rocket" also
# the RocketMQ name server and broker. What already runs is left alone, so it is safe to run again.
set -e
cd "$(dirname "$0")/.."
RUN=stubs/run
mkdir -p "$RUN"

apt_install() {
    if [ "$(id -u)" = 0 ]; then SUDO=; else SUDO=sudo; fi
    $SUDO apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq "$@" >/dev/null
}

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

wait_port() {
    for _ in $(seq 1 120); do
        port_open "$1" && return 0
        sleep 0.5
    done
    echo "nothing answers on port $1" >&2
    return 1
}

# MariaDB
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || apt_install mariadb-server mariadb-client
if ! port_open 3306; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
    wait_port 3306
fi
# The program logs in over TCP as root with an empty password.
mariadb -uroot -e "ALTER USER 'root'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('')" 2>/dev/null || true
mariadb -uroot -h127.0.0.1 -e "CREATE DATABASE IF NOT EXISTS sms DEFAULT CHARACTER SET utf8mb4"
mariadb -uroot -h127.0.0.1 sms < src/main/resources/schema.sql

# Redis
command -v redis-server >/dev/null 2>&1 || apt_install redis-server
if ! port_open 6379; then
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no \
        --dir /tmp --logfile "$PWD/$RUN/redis.log"
    wait_port 6379
fi

# Stand-ins, built from stubs/pom.xml
command -v mvn >/dev/null 2>&1 || apt_install maven
mvn -B -q -f stubs/pom.xml package dependency:copy-dependencies -DoutputDirectory=target/lib
CP="stubs/target/classes:stubs/target/lib/*"

start_java() { # name port main-class args...
    local name=$1 port=$2
    shift 2
    if ! port_open "$port"; then
        nohup java -cp "$CP" "$@" >"$RUN/$name.log" 2>&1 &
        echo $! >"$RUN/$name.pid"
        wait_port "$port"
    fi
}

start_java mongo 27017 stubs.MongoStandIn 27017

# ---- balance stand-in ----
# bs_moneyquery_api: a billing service, so it always answers unpaid.
start_java billing 19004 stubs.BillingStandIn 19004 stubs/data/billing.properties

# ---- RocketMQ, with the argument "rocket" ----
# The real name server (9876) and broker (10911) of RocketMQ 3.2.6, set from stubs/data/rocketmq.properties.
# Their netty-all 4.0.25 goes first on the class path, before the netty 4.1 of the Mongo stand-in.
if [ "${1:-}" = rocket ]; then
    mvn -B -q -f stubs/pom.xml dependency:copy -Dartifact=io.netty:netty-all:4.0.25.Final -DoutputDirectory=target/rocketlib
    # the store unmaps its files through java.nio internals
    CP="stubs/target/rocketlib/*:$CP" start_java rocketmq 9876 --add-opens java.base/java.nio=ALL-UNNAMED \
        --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED stubs.RocketMQStarter stubs/data/rocketmq.properties
    wait_port 10911
fi

# ---- IP check, oppo, SXYDKX and AIM stand-ins ----
start_java ipcheck 19071 stubs.IpCheckStandIn 19071 stubs/data/ipcheck.txt
start_java oppo 19072 stubs.OppoStandIn 19072 stubs/data/oppo.txt
start_java sxydkx 19073 stubs.SxydkxStandIn 19073 stubs/data/sxydkx.properties
start_java aim 19074 stubs.AimStandIn 19074 stubs/data/aim.properties
