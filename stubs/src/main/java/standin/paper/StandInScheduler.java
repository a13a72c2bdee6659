// Stand-in for Paper's scheduler: main-thread tasks run only when the host lets ticks pass (tick); asynchronous
// tasks run at once on worker threads, and the host can wait for them (awaitAsync).
package standin.paper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 1L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(1L, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        synchronized (tasks) {
            Task task = new Task(nextId++, plugin, runnable, 0L, 0L);
            // Unlike Paper, which hands an asynchronous task to its worker pool only when the next
            // tick is processed, this stub submits it at once, and the task is never added to
            // tasks, so neither cancel nor cancelTasks can stop it from running.
            running.add(async.submit(task::run));
            return task;
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            // This reaches only main-thread tasks, whereas Paper's cancelTasks also cancels the
            // plug-in's asynchronous tasks.
            tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
        }
    }

    /** Lets {@code ticks} ticks pass, running every main-thread task that falls due, in order. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            List<Task> due;
            synchronized (tasks) {
                currentTick++;
                tasks.removeIf(task -> task.cancelled);
                due = tasks.stream().filter(task -> task.nextRun <= currentTick)
                        .sorted(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id))
                        .toList();
            }
            for (Task task : due) {
                if (!task.cancelled) {
                    task.run();
                    if (task.period > 0) {
                        task.nextRun += task.period;
                    } else {
                        task.cancel();
                    }
                }
            }
        }
    }

    /** Waits until every asynchronous task started so far (and any they start) has finished. */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> pending;
            synchronized (tasks) {
                pending = new ArrayList<>(running);
                running.clear();
            }
            if (pending.isEmpty()) {
                return;
            }
            for (Future<?> future : pending) {
                try {
                    future.get();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException ignored) {
                    // Task.run already logged it.
                }
            }
        }
    }

    void shutdown() {
        awaitAsync();
        async.shutdownNow();
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        synchronized (tasks) {
            Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1L, delay), period);
            tasks.add(task);
            return task;
        }
    }

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(int id, Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        private void run() {
            try {
                runnable.run();
            } catch (RuntimeException | Error exception) {
                logger.log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName()
                        + " generated an exception", exception);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
