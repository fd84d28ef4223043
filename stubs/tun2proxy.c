/*
 * Stand-in for the tun2proxy native library that com.github.shadowsocks.bg.Tun2proxy loads.
 * It forwards no traffic: run() holds the tun descriptor until stop() is called from another
 * thread, closes the descriptor when asked to, and returns 0, as the real core does on a stop.
 */
#include <errno.h>
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* write end of the wake pipe of the run in progress, -1 while none runs */
static int wake_fd = -1;

JNIEXPORT jint JNICALL Java_com_github_shadowsocks_bg_Tun2proxy_run(
    JNIEnv *env, jobject self, jstring url, jint tun_fd, jboolean close_fd, jchar mtu,
    jint dns_strategy, jint verbosity)
{
    int wake[2];
    int busy;
    if (pipe(wake) != 0) return -1;
    pthread_mutex_lock(&lock);
    busy = wake_fd != -1;
    if (!busy) wake_fd = wake[1];
    pthread_mutex_unlock(&lock);
    if (!busy) {
        struct pollfd waiting = { wake[0], POLLIN, 0 };
        while (poll(&waiting, 1, -1) < 0 && errno == EINTR) {
        }
        pthread_mutex_lock(&lock);
        wake_fd = -1;
        pthread_mutex_unlock(&lock);
    }
    close(wake[0]);
    close(wake[1]);
    if (close_fd) close(tun_fd);
    return busy ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_github_shadowsocks_bg_Tun2proxy_stop(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (wake_fd != -1) {
        ssize_t written = write(wake_fd, "s", 1);
        (void) written;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}
